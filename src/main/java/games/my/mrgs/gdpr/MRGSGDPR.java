package games.my.mrgs.gdpr;

import android.app.Activity;

import games.my.mrgs.gdpr.internal.MRGSGDPRImpl;

/**
 * The GDPR agreement: shows the terms and privacy page and tells the game what the user chose.
 */
public abstract class MRGSGDPR {
    private static final MRGSGDPR instance = new MRGSGDPRImpl();

    /**
     * Called once per shown agreement, on the main thread.
     */
    public interface Delegate {
        void accepted(boolean withAdvertising);

        void cancelled();
    }

    public static MRGSGDPR getInstance() {
        return instance;
    }

    /**
     * Shows the agreement over the activity in the language ("en", "ko"; others fall back to
     * English). On acceptance the current agreement version is stored as agreed.
     */
    public abstract void showAgreement(Activity activity, String language, Delegate delegate);
}
