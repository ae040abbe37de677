/*
 * Shows the GDPR agreement page in MRGSGDPRDialog and lists the languages that the shipped
 * translations asset offers. showAgreement passes the agreement asset name to show. show fills a
 * dialog builder from the SDK settings and attaches a result receiver, and the dialog reports back
 * through that receiver. The translations asset is read and parsed again on every call to
 * getGDPRTranslation. getSupportedLanguagesInternal builds on it and returns an empty collection
 * when the asset can't be read.
 */
package games.my.mrgs.gdpr.internal;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSSettings;
import games.my.mrgs.MRGService;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collection;

public final class MRGSGDPRImpl extends MRGSGDPR {
    private static final String AGREEMENT_FILE = "gdpr.html";
    private static final String TRANSLATIONS_FILE = "gdpr_translations.json";

    @Override
    public void showAgreement(Activity activity, String language, Delegate delegate) {
        show(activity, AGREEMENT_FILE, language, delegate);
    }

    /**
     * Shows the page from the named asset. With the Facebook cloud store, links open in the in-app
     * web screen.
     */
    void show(Activity activity, String fileName, String language, final Delegate delegate) {
        MRGSSettings settings = MRGService.getInstance().getSettings();
        MRGSGDPRDialog.Builder builder = new MRGSGDPRDialog.Builder();
        builder.setAppId(settings.getAppId());
        builder.setFileName(fileName);
        builder.setLanguage(language);
        // The in-app web screen for outside links is chosen only when the billing setting equals
        // "facebook-cloud". A null billing setting compares false, because equals is called on the
        // literal.
        builder.setWebViewForExternalLinks("facebook-cloud".equals(settings.getBilling()));
        // A Handler on the main looper makes onReceiveResult run on the main thread, whatever
        // thread the dialog sends from.
        builder.setResultReceiver(new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle data) {
                if (resultCode == Activity.RESULT_OK) {
                    // Agreement is recorded before the delegate is told, so code in accepted
                    // already sees the current version as agreed. Any result code other than
                    // RESULT_OK goes to cancelled.
                    AgreementCenter.getInstance().agreeToCurrentVersion();
                    // A missing ADVERTISING_ACCEPT_RESULT key reads as false, which is
                    // Bundle.getBoolean's default.
                    delegate.accepted(data.getBoolean("ADVERTISING_ACCEPT_RESULT"));
                } else {
                    delegate.cancelled();
                }
            }
        });
        MRGSGDPRDialog.showGDPR(activity, builder);
    }

    /**
     * The "translations" list of the shipped data file: one map per language.
     */
    static Optional<MRGSList> getGDPRTranslation(Context context) {
        try {
            MRGSMap data = MRGSJson.mapWithString(MRGSStreamUtils.streamToString(context.getAssets().open(TRANSLATIONS_FILE)));
            // A missing "translations" key gives an empty Optional. A value of another type throws
            // ClassCastException, which the catch below also turns into an empty Optional.
            return Optional.ofNullable(data == null ? null : (MRGSList) data.get("translations"));
        } catch (Exception e) {
            MRGSLog.error("Can not read GDPR translations", e);
            return Optional.empty();
        }
    }

    static Collection<String> getSupportedLanguagesInternal(Context context) {
        Collection<String> languages = new ArrayList<>();
        Optional<MRGSList> translations = getGDPRTranslation(context);
        if (translations.isPresent()) {
            for (Object translation : translations.get()) {
                // Each entry must be a map, and only getGDPRTranslation catches errors. So a
                // non-map entry throws ClassCastException out of this method, and an entry without
                // "language" adds null.
                languages.add((String) ((MRGSMap) translation).get("language"));
            }
        }
        return languages;
    }
}
