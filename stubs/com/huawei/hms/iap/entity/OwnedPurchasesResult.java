// Stand-in for Huawei IAP, not the real SDK.
package com.huawei.hms.iap.entity;

import java.util.List;

/** The three lists are aligned by index. */
public class OwnedPurchasesResult {
    private final List<String> data;
    private final List<String> items;
    private final List<String> signatures;

    public OwnedPurchasesResult(List<String> data, List<String> items, List<String> signatures) {
        this.data = data;
        this.items = items;
        this.signatures = signatures;
    }

    public List<String> getInAppPurchaseDataList() { return data; }
    public List<String> getItemList() { return items; }
    public List<String> getInAppSignature() { return signatures; }
}
