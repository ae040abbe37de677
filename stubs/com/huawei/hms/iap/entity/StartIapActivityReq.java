// Stand-in for Huawei IAP, not the real SDK.
package com.huawei.hms.iap.entity;

public class StartIapActivityReq {
    public void setType(int type) {
    }
}
