/*
 * Keeps two JSON texts in the mrgs.ironsource preferences: the last rewarded ad loaded and the
 * last remote config. Writes go through apply, so they reach disk asynchronously; reads parse the
 * text back and give null when it is missing or unreadable.
 */
package games.my.mrgs.ironsource.internal;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import games.my.mrgs.internal.config.IronSourceConfig;
import games.my.mrgs.utils.MRGSSharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the module keeps between starts: the last rewarded ad loaded and the last remote config.
 */
final class Storage {
    private static final String REWARDED_AD = "rewardedAd";
    private static final String CONFIG = "config";

    private final SharedPreferences preferences;

    Storage(Context context) {
        preferences = MRGSSharedPreferences.newInstance(context, "mrgs.ironsource");
    }

    @Nullable
    MRGSAdInfo readRewardedAd() {
        JSONObject json = read(REWARDED_AD);
        return json == null ? null : new MRGSAdInfo(json);
    }

    void writeRewardedAd(MRGSAdInfo info) {
        // readRewardedAd rebuilds a snapshot from this text that reads the same through its
        // getters.
        preferences.edit().putString(REWARDED_AD, info.json.toString()).apply();
    }

    @Nullable
    IronSourceConfig readConfig() {
        JSONObject json = read(CONFIG);
        // A stored config without an ironSource part still gives a config, with everything off.
        return json == null ? null : new IronSourceConfig(json);
    }

    void writeConfig(JSONObject remoteConfig) {
        preferences.edit().putString(CONFIG, remoteConfig.toString()).apply();
    }

    @Nullable
    private JSONObject read(String key) {
        String text = preferences.getString(key, null);
        try {
            return text == null ? null : new JSONObject(text);
        } catch (JSONException e) {
            // Unreadable text counts as no entry instead of throwing.
            return null;
        }
    }
}
