// Stand-in for Huawei IAP, not the real SDK.
package com.huawei.hms.iap;

import android.content.Context;

public final class Iap {
    public static IapClient getIapClient(Context context) {
        return new IapClient();
    }
}
