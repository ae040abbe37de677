// Stand-in for Huawei IAP, not the real SDK.
package com.huawei.hms.iap;

import android.content.Intent;

import com.huawei.hms.iap.entity.ProductInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Test control of the store: its catalogue, and whether the user pays. */
public final class StandIn {
    private static final List<ProductInfo> products = new ArrayList<>();
    static final List<JSONObject> owned = new ArrayList<>();
    private static boolean paid;

    public static synchronized void reset() {
        products.clear();
        owned.clear();
        paid = false;
    }

    public static synchronized void addProduct(String productId, int priceType, String name, String desc, long microsPrice, String currency) {
        products.add(new ProductInfo(productId, priceType, name, desc, microsPrice, currency));
    }

    public static synchronized void setPaid(boolean paid) {
        StandIn.paid = paid;
    }

    static synchronized ProductInfo find(String productId, int priceType) {
        for (ProductInfo p : products) {
            if (p.getProductId().equals(productId) && p.getPriceType() == priceType) {
                return p;
            }
        }
        return null;
    }

    /** The payment UI: its result Intent; a paid purchase is remembered as owned. */
    static synchronized Intent pay(ProductInfo p, String payload) {
        Intent result = new Intent();
        if (!paid) {
            return result.putExtra("returnCode", 60000).putExtra("errMsg", "User canceled");
        }
        JSONObject o = new JSONObject();
        try {
            o.put("productId", p.getProductId())
                    .put("orderId", UUID.randomUUID().toString()).put("purchaseToken", UUID.randomUUID().toString())
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0).put("kind", p.getPriceType())
                    .put("price", p.getMicrosPrice()).put("currency", p.getCurrency()).put("developerPayload", payload);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        owned.add(o);
        return result.putExtra("returnCode", 0).putExtra("inAppPurchaseData", o.toString())
                .putExtra("inAppDataSignature", sign(o.toString()));
    }

    /**
     * The signature here is a name-based UUID of the data's bytes, not the RSA signature the real
     * store returns, so a public-key check of it fails.
     */
    static String sign(String data) {
        return UUID.nameUUIDFromBytes(data.getBytes()).toString();
    }
}
