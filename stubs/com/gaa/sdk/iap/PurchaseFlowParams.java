// Stand-in for ONE store IAP, not the real SDK.
package com.gaa.sdk.iap;

/** Its own builder. */
public final class PurchaseFlowParams {
    String productId;
    int quantity = 1;
    String payload;

    public static PurchaseFlowParams newBuilder() { return new PurchaseFlowParams(); }
    public PurchaseFlowParams setProductId(String productId) { this.productId = productId; return this; }
    /**
     * Ignored; products are found by id alone.
     */
    public PurchaseFlowParams setProductType(String type) { return this; }
    public PurchaseFlowParams setQuantity(int quantity) { this.quantity = quantity; return this; }
    public PurchaseFlowParams setDeveloperPayload(String payload) { this.payload = payload; return this; }
    /**
     * The id is dropped.
     */
    public PurchaseFlowParams setGameUserId(String userId) { return this; }
    public PurchaseFlowParams build() { return this; }
}
