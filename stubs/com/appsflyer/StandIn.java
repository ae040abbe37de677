// Stand-in for the AppsFlyer SDK, not the real one.
// Control of the stand-in: reads what the SDK was given and delivers attribution results.
package com.appsflyer;

import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;

import java.util.List;
import java.util.Map;

public final class StandIn {
    private StandIn() {
    }

    public static void reset() {
        AppsFlyerLib lib = AppsFlyerLib.getInstance();
        lib.events.clear();
        lib.devKey = lib.uid = lib.currency = null;
        lib.waitForCustomerUserId = lib.anonymized = false;
        lib.conversionListener = null;
        lib.deepLinkListener = null;
        AppsFlyerProperties.getInstance().values.clear();
    }

    /**
     * Logged events in order: name and params.
     */
    public static List<Map.Entry<String, Map<String, Object>>> events() {
        return AppsFlyerLib.getInstance().events;
    }

    public static String customerUserId() {
        return AppsFlyerProperties.getInstance().getString("AppUserId");
    }

    public static boolean anonymized() {
        return AppsFlyerLib.getInstance().anonymized;
    }

    public static String currency() {
        return AppsFlyerLib.getInstance().currency;
    }

    /**
     * Delivers conversion data to the listener given to init, if any.
     */
    public static void deliverConversionData(Map<String, Object> data) {
        AppsFlyerConversionListener listener = AppsFlyerLib.getInstance().conversionListener;
        if (listener != null) {
            listener.onConversionDataSuccess(data);
        }
    }

    /**
     * Delivers a new deep link result to the subscribed listener, if any, and returns it.
     */
    public static DeepLinkResult deliverDeepLink() {
        DeepLinkResult result = new DeepLinkResult();
        DeepLinkListener listener = AppsFlyerLib.getInstance().deepLinkListener;
        if (listener != null) {
            listener.onDeepLinking(result);
        }
        return result;
    }
}
