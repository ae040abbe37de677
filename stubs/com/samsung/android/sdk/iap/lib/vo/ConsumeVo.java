// Stand-in for the Samsung IAP SDK, not the real one.
package com.samsung.android.sdk.iap.lib.vo;

public final class ConsumeVo {
    private final String purchaseId;
    private final int status;

    /** status 0: consumed; 1: not owned or not consumable. */
    public ConsumeVo(String purchaseId, int status) {
        this.purchaseId = purchaseId;
        this.status = status;
    }

    public String dump() { return "PurchaseId: " + purchaseId + ", StatusCode: " + status; }
}
