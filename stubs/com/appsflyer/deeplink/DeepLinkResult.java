// Stand-in for the AppsFlyer SDK, not the real one: a result object passed to the listener as is.
package com.appsflyer.deeplink;

public final class DeepLinkResult {
}
