package games.my.mrgs.analytics.internal;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.analytics.MRGSAppsFlyer;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.analytics.internal.events.SubscriptionEvent;
import games.my.mrgs.analytics.internal.events.TrialEvent;

/**
 * How the start, its lifecycle callbacks and the purchase dispatcher reach the AppsFlyer bridge,
 * whose members are package-private. Each MRGService start makes a new bridge.
 */
public final class AppsFlyerModule {
    private static volatile AppsFlyerImpl appsFlyer = new AppsFlyerImpl();
    private static volatile boolean started;

    private AppsFlyerModule() {
    }

    /**
     * A running bridge with params; a disabled one without.
     */
    public static void init(Context context, MRGSAppsFlyerParams params) {
        AppsFlyerImpl impl = new AppsFlyerImpl();
        if (params != null) {
            impl.init(context, params, false);
        }
        started = false;
        appsFlyer = impl;
    }

    public static MRGSAppsFlyer getInstance() {
        return appsFlyer;
    }

    /**
     * Starts the AppsFlyer SDK once, at the first activity start after init.
     */
    public static void onActivityStart(Activity activity) {
        if (!started) {
            started = true;
            appsFlyer.start(activity);
        }
    }

    public static void onAppBackground() {
        appsFlyer.trackTotalSession();
    }

    public static boolean isForwardPaymentsEnabled() {
        return appsFlyer.isForwardPaymentsEnabled();
    }

    public static void sendPurchase(String contentId, String orderId, String currency, int quantity, double revenue) {
        appsFlyer.sendPurchase(contentId, orderId, currency, quantity, revenue);
    }

    public static void sendSubscription(SubscriptionEvent event) {
        appsFlyer.sendSubscription(event);
    }

    public static void sendTrial(TrialEvent event) {
        appsFlyer.sendTrial(event);
    }
}
