/*
 * Stores the CCPA flags and the user's do-not-sell choice in the "mrgsccpa" shared preferences.
 * Each setter writes one key with apply(), which is asynchronous, and each getter reads it back
 * with a default of false or 0 when it was never stored.
 */
package games.my.mrgs.ccpa.internal;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.utils.MRGSSharedPreferences;

/**
 * The CCPA state, kept in the "mrgsccpa" preferences.
 */
final class MRGSCCPAState {
    private static final String DISABLED_EXTERNAL_SDKS = "disabled_external_sdks";
    private static final String UNDER_CCPA = "under_ccpa";
    private static final String PREFERENCE = "preference";
    private final SharedPreferences prefs;

    MRGSCCPAState(Context context) {
        prefs = MRGSSharedPreferences.newInstance(context, "mrgsccpa");
    }

    boolean hasDisabledExternalSDKs() {
        return prefs.getBoolean(DISABLED_EXTERNAL_SDKS, false);
    }

    void setDisabledExternalSDKs(boolean disabled) {
        prefs.edit().putBoolean(DISABLED_EXTERNAL_SDKS, disabled).apply();
    }

    boolean isUnderCCPA() {
        return prefs.getBoolean(UNDER_CCPA, false);
    }

    void setUnderCCPA(boolean underCCPA) {
        prefs.edit().putBoolean(UNDER_CCPA, underCCPA).apply();
    }

    int getCCPAPreference() {
        return prefs.getInt(PREFERENCE, 0);
    }

    void setCCPAPreference(int preference) {
        prefs.edit().putInt(PREFERENCE, preference).apply();
    }

    /**
     * Only the preference and the under-CCPA flag are removed; the disabled-external-SDKs flag
     * survives a clear.
     */
    void clear() {
        prefs.edit().remove(PREFERENCE).remove(UNDER_CCPA).apply();
    }
}
