// Stand-in for Google Play Billing, not the real library.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class Purchase {
    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0, PURCHASED = 1, PENDING = 2;
    }

    final String type;
    private final String sku;
    private final String orderId = "GPA." + UUID.randomUUID();
    private final String token = UUID.randomUUID().toString();
    private final String json;
    volatile boolean acknowledged;

    Purchase(String sku, String type) {
        this.sku = sku;
        this.type = type;
        json = String.format("{\"orderId\":\"%s\",\"productId\":\"%s\",\"purchaseToken\":\"%s\","
                + "\"purchaseTime\":%d,\"purchaseState\":0,\"quantity\":1}",
                orderId, sku, token, System.currentTimeMillis());
    }

    // The stand-in only hands out completed purchases.
    public int getPurchaseState() { return PurchaseState.PURCHASED; }

    public List<String> getSkus() { return Collections.singletonList(sku); }

    public String getPurchaseToken() { return token; }

    public String getOriginalJson() { return json; }

    /**
     * A hex hash of the JSON, where the real library gives Play's base64 signature of it.
     */
    public String getSignature() { return Integer.toHexString(json.hashCode()); }

    public String getOrderId() { return orderId; }

    public int getQuantity() { return 1; }

    public boolean isAcknowledged() { return acknowledged; }
}
