package games.my.mrgs.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.analytics.internal.AppsFlyerModule;
import games.my.mrgs.analytics.internal.events.SubscriptionEvent;
import games.my.mrgs.analytics.internal.events.TrialEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands the store's purchases on to the tracking SDKs the game started.
 */
public final class MRGSMobTrackingDispatcher {
    private MRGSMobTrackingDispatcher() {
    }

    /**
     * A purchase the store reported, with the store's product details, purchase data and
     * signature as JSON texts. With AppsFlyer forwarding payments, a paid purchase goes as
     * af_purchase, a subscription also as af_subscribe, and the start of a free trial (the details
     * carry a freeTrialPeriod) as af_start_trial alone, since nothing was paid.
     */
    public static void dispatchPurchase(String skuDetailsJson, String purchaseJson, String signature) {
        if (!AppsFlyerModule.isForwardPaymentsEnabled()) {
            return;
        }
        try {
            JSONObject details = new JSONObject(skuDetailsJson);
            JSONObject purchase = new JSONObject(purchaseJson);
            String sku = purchase.optString("productId", details.optString("productId"));
            String orderId = purchase.optString("orderId");
            String currency = details.optString("price_currency_code");
            double price = details.optLong("price_amount_micros") / 1e6;
            int quantity = purchase.optInt("quantity", 1);
            boolean subs = "subs".equals(details.optString("type"));
            if (subs && !details.optString("freeTrialPeriod").isEmpty()) {
                AppsFlyerModule.sendTrial(new TrialEvent(sku, orderId, currency, price));
            } else {
                AppsFlyerModule.sendPurchase(sku, orderId, currency, quantity, price * quantity);
                if (subs) {
                    AppsFlyerModule.sendSubscription(new SubscriptionEvent(sku, orderId, currency, price));
                }
            }
        } catch (JSONException e) {
            MRGSLog.error("MRGSMobTrackingDispatcher: unreadable purchase", e);
        }
    }
}
