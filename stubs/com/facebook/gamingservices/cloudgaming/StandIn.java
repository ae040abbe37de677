// Stand-in for the Facebook Gaming Services SDK, not the real one.
package com.facebook.gamingservices.cloudgaming;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** Test control of the store: its catalogue, and whether the user pays. */
public final class StandIn {
    static final List<JSONObject> products = new ArrayList<>();
    static final List<JSONObject> purchases = new ArrayList<>();
    static boolean paid;

    public static synchronized void reset() {
        products.clear();
        purchases.clear();
        paid = false;
    }

    public static synchronized void addProduct(String productId, String title, String description, long priceMicros, String currency) {
        final double amount = priceMicros / 1e6;
        products.add(put(new JSONObject(), "productID", productId, "title", title, "description", description,
                "price", String.format(Locale.US, "%.2f %s", amount, currency), "priceAmount", amount, "priceCurrencyCode", currency));
    }

    public static synchronized void setPaid(boolean paid) {
        StandIn.paid = paid;
    }

    static JSONObject find(String productId) {
        for (JSONObject p : products) {
            if (p.optString("productID").equals(productId)) {
                return p;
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
