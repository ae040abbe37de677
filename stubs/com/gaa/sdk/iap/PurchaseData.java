// Stand-in for ONE store IAP, not the real SDK.
package com.gaa.sdk.iap;

import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseData {
    private final String json;
    private final JSONObject o;

    PurchaseData(String json) {
        this.json = json;
        try {
            o = new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getOriginalJson() { return json; }
    /**
     * A name-based UUID of the JSON, not a store signature a public key verifies.
     */
    public String getSignature() { return StandIn.sign(json); }
    public String getOrderId() { return o.optString("orderId"); }
    public String getProductId() { return o.optString("productId"); }
    public String getPurchaseToken() { return o.optString("purchaseToken"); }
    public int getPurchaseState() { return o.optInt("purchaseState"); }
    public int getQuantity() { return o.optInt("quantity", 1); }
    public boolean isAcknowledged() { return o.optInt("acknowledgeState") == 1; }
}
