package games.my.mrgs.billing.internal;

import android.app.Activity;

import games.my.mrgs.MRGSLog;

/**
 * The activity a store backend starts with. The store SDKs here take nothing from it (they work
 * from the app context), so attaching only logs it.
 */
public final class ActivityHook {
    private ActivityHook() {
    }

    public static void attach(Activity activity) {
        MRGSLog.d("ActivityHook: " + activity.getClass().getName());
    }
}
