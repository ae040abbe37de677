package games.my.mrgs.ccpa;

import android.app.Activity;

import games.my.mrgs.MRGService;
import games.my.mrgs.ccpa.internal.MRGSCCPAImpl;

/**
 * The California privacy (CCPA) state of the user and their do-not-sell preference.
 */
public abstract class MRGSCCPA {
    private static MRGSCCPAImpl instance;

    /**
     * Made on the first call, which needs an activity in front: it applies the stored preference to
     * the external SDKs and looks the user's country up.
     */
    public static synchronized MRGSCCPA getInstance() {
        if (instance == null) {
            Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                throw new IllegalStateException("MRGSCCPA needs an activity in front");
            }
            instance = new MRGSCCPAImpl(activity);
            instance.fetchCountyIfNeeded();
        }
        return instance;
    }

    public abstract boolean isUnderCCPA();

    /**
     * 1: the user opted out of selling their data; 0: not.
     */
    public abstract int getCCPAUserPreference();

    public abstract void setCCPAUserPreference(int userPref);
}
