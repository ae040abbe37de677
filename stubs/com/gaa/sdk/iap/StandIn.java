// Stand-in for ONE store IAP, not the real SDK.
package com.gaa.sdk.iap;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Test control of the store: its catalogue, and whether the user pays. */
public final class StandIn {
    private static final List<ProductDetail> products = new ArrayList<>();
    static final List<JSONObject> owned = new ArrayList<>();
    static boolean paid;

    public static synchronized void reset() {
        products.clear();
        owned.clear();
        paid = false;
    }

    /** type is the store's product type, e.g. "inapp" or "auto". */
    public static synchronized void addProduct(String productId, String type, String title, long priceMicros, String currency) {
        products.add(new ProductDetail(productId, type, title, priceMicros, currency));
    }

    public static synchronized void setPaid(boolean paid) {
        StandIn.paid = paid;
    }

    static synchronized ProductDetail find(String productId) {
        for (ProductDetail d : products) {
            if (d.getProductId().equals(productId)) {
                return d;
            }
        }
        return null;
    }

    /** Consumes (removes) or acknowledges the owned purchase: its JSON, or null when not owned. */
    static synchronized String settle(String token, boolean consume) {
        for (JSONObject o : owned) {
            if (o.optString("purchaseToken").equals(token)) {
                if (consume) {
                    owned.remove(o);
                    return o.toString();
                }
                return put(o, "acknowledgeState", 1).toString();
            }
        }
        return null;
    }

    static JSONObject put(JSONObject o, Object... keysAndValues) {
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    static String sign(String data) {
        return UUID.nameUUIDFromBytes(data.getBytes()).toString();
    }
}
