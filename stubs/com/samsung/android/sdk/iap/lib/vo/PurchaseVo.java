// Stand-in for the Samsung IAP SDK, not the real one.
package com.samsung.android.sdk.iap.lib.vo;

public final class PurchaseVo {
    private final String paymentId;
    private final String purchaseId;
    private final String verifyUrl;
    private final String itemId;

    /**
     * Takes fields directly; the SDK's class parses them from JSON text.
     */
    public PurchaseVo(String paymentId, String purchaseId, String verifyUrl, String itemId) {
        this.paymentId = paymentId;
        this.purchaseId = purchaseId;
        this.verifyUrl = verifyUrl;
        this.itemId = itemId;
    }

    public String getPaymentId() { return paymentId; }

    public String getPurchaseId() { return purchaseId; }

    public String getVerifyUrl() { return verifyUrl; }

    public String getItemId() { return itemId; }
}
