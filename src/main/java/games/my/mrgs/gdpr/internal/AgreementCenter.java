/*
 * Records which agreement version the user accepted and compares it with the current version
 * reported by VersionHandler. The accepted version is kept as an int under "version" in the
 * "mrgsgdpr" preferences. It reads as -1 until agreeToCurrentVersion runs, so a never-agreed user
 * counts as having a new version whenever the current version is at least 0. A single lazily
 * created instance built on the application context serves all callers.
 */
package games.my.mrgs.gdpr.internal;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.MRGService;
import games.my.mrgs.utils.MRGSSharedPreferences;

public final class AgreementCenter {
    private static final String PREFS_NAME = "mrgsgdpr";
    private static final String KEY_VERSION = "version";
    private static final int DEFAULT_AGREED_VERSION = -1;
    /**
     * volatile makes the double-checked locking in getInstance hand out a fully constructed
     * instance.
     */
    private static volatile AgreementCenter instance;
    private final Context context;
    private final VersionHandler versionHandler;

    private AgreementCenter(Context context) {
        this.context = context;
        versionHandler = new VersionHandler(context);
    }

    public static AgreementCenter getInstance() {
        // Reading the volatile field into a local once keeps the fast path to a single read after
        // initialisation.
        AgreementCenter res = instance;
        if (res == null) {
            synchronized (AgreementCenter.class) {
                res = instance;
                if (res == null) {
                    res = new AgreementCenter(MRGService.getAppContext());
                    instance = res;
                }
            }
        }
        return res;
    }

    private SharedPreferences getPrefs() {
        return MRGSSharedPreferences.newInstance(context, PREFS_NAME);
    }

    public int getAgreedVersion() {
        return getPrefs().getInt(KEY_VERSION, DEFAULT_AGREED_VERSION);
    }

    /**
     * Stores the current version as it stands at the moment of the call, not one passed in by the
     * caller.
     */
    void agreeToCurrentVersion() {
        getPrefs().edit().putInt(KEY_VERSION, versionHandler.getAgreementVersion()).apply();
    }

    public boolean hasNewAgreementVersion() {
        int agreedVersion = getAgreedVersion();
        int currentVersion = versionHandler.getAgreementVersion();
        // Strictly greater, so equal versions mean nothing new; with agreed -1 and current 5 the
        // result is true.
        return currentVersion > agreedVersion;
    }

    public boolean isAgreementAcceptedAtLeastOnce() {
        int versionAgreed = getAgreedVersion();
        // lowest agreement version that counts as accepted
        int minVersionAgreed = 1591736400;
        // The default of -1 is below the threshold, so a user who never agreed always gets false.
        return versionAgreed >= minVersionAgreed;
    }
}
