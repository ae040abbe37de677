/*
 * Purchase parsed from the JSON text that BillingActivity broadcasts; the constructor throws
 * JSONException for text that is not a JSON object.
 */
package games.my.mrgs.billing.internal.mygames;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase the shop screen reported. States: 0 unspecified, 1 purchased, 2 pending.
 */
public final class Purchase {
    private final JSONObject json;

    Purchase(String originalJson) throws JSONException {
        json = new JSONObject(originalJson);
    }

    public int getPurchaseState() {
        // optInt gives 0 when the key is absent, which is the unspecified state.
        return json.optInt("purchaseState");
    }

    public String getSku() {
        // Reads "productId", the key BillingActivity writes the sku under.
        return json.optString("productId");
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getOriginalJson() {
        return json.toString();
    }
}
