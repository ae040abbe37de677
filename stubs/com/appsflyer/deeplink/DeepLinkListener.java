// Stand-in for the AppsFlyer SDK, not the real one.
package com.appsflyer.deeplink;

public interface DeepLinkListener {
    void onDeepLinking(DeepLinkResult result);
}
