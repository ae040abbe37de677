/*
 * Runs the SDK after MRGService.start. The constructor derives the application data, the host and
 * the log buffer from the settings. start registers for activity callbacks, creates the billing
 * named in the settings and starts the optional modules. The activity callbacks keep a weak
 * reference to the latest activity and a count of started activities. When that count rises from 0
 * a session starts, and when it falls to 0 the session ends; both edges go to the session timer,
 * billing and AppsFlyer.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSSettings;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.BillingStarter;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.OnLifecycleListener;
import games.my.mrgs.billing.OnPurchaseValidationListener;
import games.my.mrgs.analytics.MRGSAppsFlyer;
import games.my.mrgs.analytics.internal.AppsFlyerModule;
import games.my.mrgs.ironsource.internal.ISErrorLogger;
import games.my.mrgs.ironsource.internal.IronSourceModule;

import java.lang.ref.WeakReference;

/**
 * The running SDK: made by MRGService.start, it follows the app's activities (the one in front,
 * whether the app is active, session time) and passes start and stop on to the modules.
 */
public final class MRGServiceImpl extends MRGService implements Application.ActivityLifecycleCallbacks {
    /**
     * Set in start and not cleared in stop, so the static addLog reaches the buffer of the last
     * started instance. Until some instance has started, addLog drops its lines.
     */
    private static volatile MRGServiceImpl current;

    private final Context context;
    private final MRGSSettings settings;
    private final MRGSApplicationImpl application;
    private final MRGSHost host;
    private final MRGSLogBuffer logBuffer = new MRGSLogBuffer();
    private MRGSBilling billing;

    /**
     * Weak, so the SDK doesn't keep a finished activity alive. An empty reference makes
     * getCurrentActivity return null.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    /**
     * Started minus stopped activities, changed only by the lifecycle callbacks, which arrive on
     * the main thread. isAppActive reads it.
     */
    private int startedActivities;

    public MRGServiceImpl(Context context, MRGSSettings settings) {
        this.context = context;
        this.settings = settings;
        this.application = new MRGSApplicationImpl(context, settings.getAppId(), settings.getAppSecret());
        this.host = new MRGSHost(settings.getServerUrl());
        logBuffer.setEnabled(settings.isDebug());
    }

    public void start() {
        current = this;
        AppsFlyerModule.init(context, settings.getAppsFlyerParams());
        // Only an Application context can register. With any other context no lifecycle callbacks
        // arrive, so isAppActive stays false and no session is timed.
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(this);
        }
        if (settings.getBilling() != null) {
            billing = MRGSBilling.newInstance(settings.getBilling());
            // The billing is checked against separate interfaces, so a billing may validate
            // receipts, open a connection and follow the lifecycle in any combination.
            if (billing instanceof OnPurchaseValidationListener) {
                MRGSTransferManager.setValidationListener((OnPurchaseValidationListener) billing);
            }
            if (billing instanceof BillingStarter) {
                ((BillingStarter) billing).startConnection();
            }
        }
        MRGSLog.d("MRGService started, appId: " + settings.getAppId());
        if (settings.isIronSourceEnabled()) {
            IronSourceModule.start(context);
        }
    }

    public void stop() {
        if (context instanceof Application) {
            ((Application) context).unregisterActivityLifecycleCallbacks(this);
        }
        // Ends a running session on stop so that its time reaches the stored total. The count
        // itself is left unchanged.
        if (startedActivities > 0) {
            application.onSessionEnd();
        }
    }

    public static void addLog(String line) {
        MRGServiceImpl service = current;
        if (service != null) {
            service.logBuffer.addLog(line);
        }
    }

    /**
     * The log lines kept since the previous call (only while debug is on).
     */
    public String getLogString() {
        return logBuffer.getLogString();
    }

    /**
     * An ad was shown (an impression) in the ad unit.
     */
    public void onAdOpen(String adUnit) {
        MRGSLog.d("MRGService ad open: " + adUnit);
    }

    public void onAdLoaded(double revenue, String currency, String adUnit) {
        MRGSLog.d("MRGService ad loaded: " + adUnit + ", " + revenue + " " + currency);
    }

    public MRGSApplicationImpl getApplication() {
        return application;
    }

    public MRGSBilling getBilling() {
        return billing;
    }

    public MRGSHost getHost() {
        return host;
    }

    /**
     * The AppsFlyer id, "" without AppsFlyer.
     */
    public String getAppsFlyerId() {
        return MRGSAppsFlyer.getInstance().getAppsFlyerId();
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public MRGSSettings getSettings() {
        return settings;
    }

    @Override
    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    @Override
    public boolean isAppActive() {
        return startedActivities > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        // Post-increment, so the block runs only when the count goes from 0 to 1. When the app
        // switches between its own activities, the next one starts before the previous one stops,
        // so the count stays above 0 and no session break is seen.
        if (startedActivities++ == 0) {
            application.onSessionStart();
            if (billing instanceof OnLifecycleListener) {
                ((OnLifecycleListener) billing).onStart();
            }
            AppsFlyerModule.onActivityStart(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The > 0 guard stops the count going negative on a stop with no matching start, such as
        // for an activity that was started before registration.
        if (startedActivities > 0 && --startedActivities == 0) {
            application.onSessionEnd();
            if (billing instanceof OnLifecycleListener) {
                ((OnLifecycleListener) billing).onStop();
            }
            AppsFlyerModule.onAppBackground();
            ISErrorLogger.INSTANCE.onAppStop();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clears only when the destroyed activity is the remembered one, so destroying some other
        // activity keeps the current reference.
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
    }
}
