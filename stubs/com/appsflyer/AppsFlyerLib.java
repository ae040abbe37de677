// Stand-in for the AppsFlyer SDK, not the real one.
// It keeps what it is given for StandIn to read, and sends nothing anywhere.
package com.appsflyer;

import android.content.Context;

import com.appsflyer.deeplink.DeepLinkListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    final List<Map.Entry<String, Map<String, Object>>> events = new CopyOnWriteArrayList<>();
    volatile String devKey;
    volatile String uid;
    volatile String currency;
    volatile boolean waitForCustomerUserId;
    volatile boolean anonymized;
    volatile AppsFlyerConversionListener conversionListener;
    volatile DeepLinkListener deepLinkListener;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void setHost(String hostPrefix, String hostName) {
    }

    public void anonymizeUser(boolean anonymize) {
        anonymized = anonymize;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        conversionListener = listener;
        return this;
    }

    public void setCollectOaid(boolean collect) {
    }

    public void setAppInviteOneLink(String oneLinkId) {
    }

    public void setCustomerUserId(String id) {
        AppsFlyerProperties.getInstance().values.put("AppUserId", id);
    }

    /**
     * While waiting, start() does not register the launch; setCustomerIdAndLogSession does.
     */
    public void waitForCustomerUserId(boolean wait) {
        waitForCustomerUserId = wait;
    }

    public void setCustomerIdAndLogSession(String id, Context context) {
        setCustomerUserId(id);
        if (waitForCustomerUserId) {
            waitForCustomerUserId = false;
            start(context);
        }
    }

    /**
     * The id is made at the first launch after init (timestamp and random digits, as AppsFlyer's are).
     */
    public String getAppsFlyerUID(Context context) {
        return uid;
    }

    public void subscribeForDeepLink(DeepLinkListener listener) {
        deepLinkListener = listener;
    }

    public void start(Context context) {
        if (devKey != null && !waitForCustomerUserId && uid == null) {
            uid = System.currentTimeMillis() + "-" + (long) (Math.random() * 1e18);
        }
    }

    public void logEvent(Context context, String name, Map<String, Object> values) {
        events.add(Map.entry(name, values == null ? new HashMap<>() : new HashMap<>(values)));
    }

    public void setCurrencyCode(String code) {
        currency = code;
    }
}
