// Stand-in for the Samsung IAP SDK, not the real one.
package com.samsung.android.sdk.iap.lib.vo;

/**
 * Holds an owned purchase's type, item, purchase and payment ids and pass-through value, all fixed
 * at construction.
 */
public final class OwnedProductVo {
    private final String type;
    private final String itemId;
    private final String purchaseId;
    private final String paymentId;
    private final String passThroughParam;

    public OwnedProductVo(String type, String itemId, String purchaseId, String paymentId, String passThroughParam) {
        this.type = type;
        this.itemId = itemId;
        this.purchaseId = purchaseId;
        this.paymentId = paymentId;
        this.passThroughParam = passThroughParam;
    }

    public String getType() { return type; }

    // The stand-in sells every "item" as consumable.
    public boolean getIsConsumable() { return "item".equals(type); }

    public String getItemId() { return itemId; }

    public String getPurchaseId() { return purchaseId; }

    public String getPaymentId() { return paymentId; }

    public String getPassThroughParam() { return passThroughParam; }
}
