// Stand-in for the Samsung IAP SDK, not the real one.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;

public final class HelperUtil {
    /** 0: the store is present (the stand-in is). */
    public static int checkAppsPackage(Context context) { return 0; }
}
