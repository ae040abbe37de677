// Stand-in for Google Play Billing, not the real library.
// The "store" is StandIn: it answers each call once, on its own thread.
package com.android.billingclient.api;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.*;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public final class BillingClient {
    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1, OK = 0, USER_CANCELED = 1, SERVICE_UNAVAILABLE = 2,
                BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, DEVELOPER_ERROR = 5, ERROR = 6,
                ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp", SUBS = "subs";
    }

    public interface ProductType {
        String INAPP = "inapp", SUBS = "subs";
    }

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() { return this; }

        public Builder setListener(PurchasesUpdatedListener l) { listener = l; return this; }

        /**
         * Builds even without enablePendingPurchases or a listener, where the real builder throws.
         */
        public BillingClient build() { return new BillingClient(listener); }
    }

    public boolean isReady() { return ready; }

    /**
     * Always connects with OK on the StandIn thread and never calls onBillingServiceDisconnected;
     * the real library can fail or drop the connection and calls back on the main thread.
     */
    public void startConnection(BillingClientStateListener l) {
        StandIn.run(() -> {
            ready = true;
            l.onBillingSetupFinished(new BillingResult(OK));
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        StandIn.oldToken = params.oldToken;
        StandIn.run(() -> {
            SkuDetails d = params.skuDetails;
            int code = !StandIn.paid ? USER_CANCELED
                    : owned(d.getType(), d.getSku()).isEmpty() ? OK : ITEM_ALREADY_OWNED;
            if (code != OK) {
                listener.onPurchasesUpdated(new BillingResult(code), null);
                return;
            }
            Purchase p = new Purchase(d.getSku(), d.getType());
            if (params.oldToken != null) {
                StandIn.owned.remove(params.oldToken);
            }
            StandIn.owned.put(p.getPurchaseToken(), p);
            listener.onPurchasesUpdated(new BillingResult(OK), Collections.singletonList(p));
        });
        // OK is returned before any outcome and no purchase screen appears; the real call reports
        // launch errors here.
        return new BillingResult(OK);
    }

    private static List<Purchase> owned(String type, String sku) {
        return StandIn.owned.values().stream().filter(p -> p.type.equals(type)
                && (sku == null || p.getSkus().contains(sku))).collect(Collectors.toList());
    }

    public void queryPurchasesAsync(String type, PurchasesResponseListener l) {
        StandIn.run(() -> l.onQueryPurchasesResponse(new BillingResult(OK), owned(type, null)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        queryPurchasesAsync(params.type, l);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        StandIn.run(() -> l.onConsumeResponse(new BillingResult(
                StandIn.owned.remove(params.token) != null ? OK : ITEM_NOT_OWNED), params.token));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        StandIn.run(() -> {
            Purchase p = StandIn.owned.get(params.token);
            if (p != null) {
                p.acknowledged = true;
            }
            l.onAcknowledgePurchaseResponse(new BillingResult(p != null ? OK : ITEM_NOT_OWNED));
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        StandIn.run(() -> l.onSkuDetailsResponse(new BillingResult(OK), params.skus.stream()
                .map(StandIn.products::get).filter(d -> d != null && d.getType().equals(params.type))
                .collect(Collectors.toList())));
    }
}
