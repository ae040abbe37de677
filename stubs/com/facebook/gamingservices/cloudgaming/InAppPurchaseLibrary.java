// Stand-in for the Facebook Gaming Services SDK, not the real one.
package com.facebook.gamingservices.cloudgaming;

import android.content.Context;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Base64;
import java.util.UUID;

/** Answers from StandIn, each callback once, on a thread of its own. */
public final class InAppPurchaseLibrary {
    /**
     * Succeeds at once with an empty object and sends nothing to the cloud gaming daemon.
     */
    public static void onReady(Context context, DaemonRequest.Callback callback) {
        reply(callback, new JSONObject(), null);
    }

    public static void getCatalog(Context context, DaemonRequest.Callback callback) {
        synchronized (StandIn.class) {
            reply(callback, null, new JSONArray(StandIn.products));
        }
    }

    /** Purchase JSON when paid; error 2581004 when the user cancels. */
    public static void purchase(Context context, String productId, String developerPayload, DaemonRequest.Callback callback) {
        synchronized (StandIn.class) {
            final JSONObject p = StandIn.find(productId);
            if (p == null) {
                fail(callback, 100, "Unknown product: " + productId);
            } else if (!StandIn.paid) {
                fail(callback, 2581004, "User canceled the purchase");
            } else {
                final JSONObject o = StandIn.put(new JSONObject(), "paymentID", UUID.randomUUID().toString(),
                        "productID", productId, "purchaseToken", UUID.randomUUID().toString(),
                        "purchaseTime", System.currentTimeMillis() / 1000, "developerPayload", developerPayload,
                        "isConsumed", false, "priceAmount", p.opt("priceAmount"), "priceCurrencyCode", p.opt("priceCurrencyCode"));
                final String data = Base64.getUrlEncoder().withoutPadding().encodeToString(o.toString().getBytes());
                // The signature part is a name-based UUID of the payload, not the HMAC-SHA256 of a
                // real signed request.
                StandIn.put(o, "signedRequest", StandIn.sign(data) + "." + data);
                StandIn.purchases.add(o);
                reply(callback, o, null);
            }
        }
    }

    /** The unconsumed purchases. */
    public static void getPurchases(Context context, DaemonRequest.Callback callback) {
        synchronized (StandIn.class) {
            reply(callback, null, new JSONArray(StandIn.purchases));
        }
    }

    public static void consumePurchase(Context context, String purchaseToken, DaemonRequest.Callback callback) {
        synchronized (StandIn.class) {
            if (StandIn.purchases.removeIf(o -> o.optString("purchaseToken").equals(purchaseToken))) {
                reply(callback, new JSONObject(), null);
            } else {
                fail(callback, 100, "Unknown purchase token");
            }
        }
    }

    private static void fail(DaemonRequest.Callback callback, int code, String message) {
        final GraphResponse response = new GraphResponse(null, null, new FacebookRequestError(code, message));
        new Thread(() -> callback.onCompleted(response)).start();
    }

    private static void reply(DaemonRequest.Callback callback, JSONObject object, JSONArray array) {
        final GraphResponse response = new GraphResponse(object, array, null);
        new Thread(() -> callback.onCompleted(response)).start();
    }
}
