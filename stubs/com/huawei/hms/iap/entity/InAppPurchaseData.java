// Stand-in for Huawei IAP, not the real SDK.
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseData {
    public static final class PurchaseState {
        public static final int PURCHASED = 0;
    }

    private final JSONObject json;

    public InAppPurchaseData(String json) throws JSONException {
        this.json = new JSONObject(json);
    }

    /** Integer.MIN_VALUE (initialized) when the data holds no state. */
    public int getPurchaseState() { return json.optInt("purchaseState", Integer.MIN_VALUE); }
    public String getOrderID() { return json.optString("orderId"); }
    public String getProductId() { return json.optString("productId"); }
    public String getPurchaseToken() { return json.optString("purchaseToken"); }
}
