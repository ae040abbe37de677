// Stand-in for ONE store IAP, not the real SDK.
package com.gaa.sdk.iap;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** Its own builder. Answers from StandIn, each listener once, on the main thread. */
public final class PurchaseClient {
    public static final class ResponseCode {
        public static final int RESULT_OK = 0;
        public static final int RESULT_USER_CANCELED = 1;
        public static final int RESULT_ITEM_UNAVAILABLE = 4;
        public static final int RESULT_ITEM_NOT_OWNED = 8;
    }

    public interface ConsumeListener { void onConsumeResponse(IapResult result, PurchaseData purchase); }
    public interface AcknowledgeListener { void onAcknowledgeResponse(IapResult result, PurchaseData purchase); }
    public interface PurchasesResponseListener { void onPurchasesResponse(IapResult result, List<PurchaseData> purchases); }
    public interface ProductDetailsListener { void onProductDetailsResponse(IapResult result, List<ProductDetail> details); }
    public interface StoreInfoListener { void onStoreInfoResponse(IapResult result, String storeCode); }
    public interface IapResultListener { void onResponse(IapResult result); }

    private static final IapResult OK = new IapResult(ResponseCode.RESULT_OK, "");
    private final Handler main = new Handler(Looper.getMainLooper());
    private PurchasesUpdatedListener listener;
    private volatile boolean ready;

    public static PurchaseClient newBuilder(Context context) { return new PurchaseClient(); }
    public PurchaseClient setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
    public PurchaseClient build() { return this; }
    public boolean isReady() { return ready; }

    /**
     * Marks the client ready at once and always reports success; no service is bound, so
     * onServiceDisconnected is never called.
     */
    public void startConnection(PurchaseClientStateListener l) {
        ready = true;
        main.post(() -> l.onSetupFinished(OK));
    }

    public void endConnection() {
        ready = false;
    }

    public void launchManageSubscription(Activity activity, Object params) {
        // The stand-in has no store page to open.
    }

    public void getStoreInfoAsync(StoreInfoListener l) {
        // The store code is a fixed value, whatever store the device has.
        main.post(() -> l.onStoreInfoResponse(OK, "MKT_ONE"));
    }

    /**
     * Reports success at once without checking for or installing the store app.
     */
    public void launchUpdateOrInstallFlow(Activity activity, IapResultListener l) {
        main.post(() -> l.onResponse(OK));
    }

    public void queryProductDetailsAsync(ProductDetailsParams params, ProductDetailsListener l) {
        List<ProductDetail> found = new ArrayList<>();
        for (String id : params.ids) {
            ProductDetail d = StandIn.find(id);
            if (d != null && ("all".equals(params.type) || d.getType().equals(params.type))) {
                found.add(d);
            }
        }
        main.post(() -> l.onProductDetailsResponse(OK, found));
    }

    public void launchPurchaseFlow(Activity activity, PurchaseFlowParams p) {
        synchronized (StandIn.class) {
            if (StandIn.find(p.productId) == null) {
                updated(new IapResult(ResponseCode.RESULT_ITEM_UNAVAILABLE, "no product " + p.productId), null);
            } else if (!StandIn.paid) {
                updated(new IapResult(ResponseCode.RESULT_USER_CANCELED, "User canceled"), null);
            } else {
                JSONObject o = StandIn.put(new JSONObject(), "orderId", UUID.randomUUID().toString(),
                        "purchaseToken", UUID.randomUUID().toString(), "productId", p.productId,
                        "packageName", activity.getPackageName(), "purchaseTime", System.currentTimeMillis(),
                        "purchaseState", 0, "developerPayload", p.payload, "quantity", p.quantity, "acknowledgeState", 0);
                StandIn.owned.add(o);
                updated(OK, Collections.singletonList(new PurchaseData(o.toString())));
            }
        }
    }

    private void updated(IapResult result, List<PurchaseData> purchases) {
        main.post(() -> listener.onPurchasesUpdated(result, purchases));
    }

    public void queryPurchasesAsync(String type, PurchasesResponseListener l) {
        List<PurchaseData> found = new ArrayList<>();
        synchronized (StandIn.class) {
            for (JSONObject o : StandIn.owned) {
                ProductDetail d = StandIn.find(o.optString("productId"));
                if ("all".equals(type) || d != null && d.getType().equals(type)) {
                    found.add(new PurchaseData(o.toString()));
                }
            }
        }
        main.post(() -> l.onPurchasesResponse(OK, found));
    }

    public void consumeAsync(ConsumeParams params, ConsumeListener l) {
        IapResult r = result(StandIn.settle(params.data.getPurchaseToken(), true));
        main.post(() -> l.onConsumeResponse(r, params.data));
    }

    public void acknowledgeAsync(AcknowledgeParams params, AcknowledgeListener l) {
        String json = StandIn.settle(params.data.getPurchaseToken(), false);
        PurchaseData data = json != null ? new PurchaseData(json) : params.data;
        main.post(() -> l.onAcknowledgeResponse(result(json), data));
    }

    private static IapResult result(String owned) {
        return owned != null ? OK : new IapResult(ResponseCode.RESULT_ITEM_NOT_OWNED, "Item not owned");
    }
}
