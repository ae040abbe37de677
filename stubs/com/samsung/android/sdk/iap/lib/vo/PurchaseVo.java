// Stand-in for the Samsung IAP SDK, not the real one.
package com.samsung.android.sdk.iap.lib.vo;

public final class PurchaseVo {
    private final String paymentId;
    private final String purchaseId;
    private final String verifyUrl;

    public PurchaseVo(String paymentId, String purchaseId, String verifyUrl) {
        this.paymentId = paymentId;
        this.purchaseId = purchaseId;
        this.verifyUrl = verifyUrl;
    }

    public String getPaymentId() { return paymentId; }

    public String getPurchaseId() { return purchaseId; }

    public String getVerifyUrl() { return verifyUrl; }
}
