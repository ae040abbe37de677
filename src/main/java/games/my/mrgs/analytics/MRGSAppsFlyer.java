package games.my.mrgs.analytics;

import com.appsflyer.deeplink.DeepLinkListener;

import games.my.mrgs.analytics.internal.AppsFlyerModule;

import java.util.Map;

/**
 * The AppsFlyer bridge. It runs when MRGService starts with MRGSAppsFlyerParams; otherwise it is
 * disabled: ids read "" and events are dropped.
 */
public abstract class MRGSAppsFlyer {
    protected static final String TAG = "MRGSAppsFlyer";
    /**
     * The AppsFlyer customer user id is the current MRGS user (or the device id, as the params say).
     */
    protected boolean isMRGSUserIdEnabled = true;

    public static MRGSAppsFlyer getInstance() {
        return AppsFlyerModule.getInstance();
    }

    /**
     * Attribution results as JSON texts. Those that arrived before the listener was set are
     * replayed to it.
     */
    public interface MRGSAppsFlyerConversionListener {
        void onConversionDataSuccess(String json);

        void onConversionDataFail(String error);

        void onAppOpenAttribution(String json);

        void onAttributionFailure(String error);
    }

    public abstract String getAppsFlyerId();

    public abstract String getCustomerUserId();

    public abstract void setCustomerUserId(String userId);

    /**
     * A deep link that arrived before (with unified deep linking on) is replayed once.
     */
    public abstract void setDeepLinkListener(DeepLinkListener listener);

    public abstract void setConversionListener(MRGSAppsFlyerConversionListener listener);

    /**
     * Sends the event with params given as a JSON object text.
     */
    public abstract void sendEvent(String eventName, String paramsJson);

    public abstract void sendEvent(String eventName, Map params);
}
