// Stand-in for Huawei IAP, not the real SDK.
package com.huawei.hms.iap.entity;

import android.app.Activity;

public class StartIapActivityResult {
    public void startActivity(Activity activity) {
        // The stand-in has no store page to open.
    }
}
