// Stand-in for Huawei IAP, not the real SDK.
package com.huawei.hms.iap;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.*;
import com.huawei.hms.support.api.client.Status;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Answers from StandIn's catalogue and owned purchases. */
public final class IapClient {
    public static final class PriceType {
        public static final int IN_APP_CONSUMABLE = 0, IN_APP_NONCONSUMABLE = 1, IN_APP_SUBSCRIPTION = 2;
    }

    public void enablePendingPurchase() {
        // The stand-in makes no pending purchases.
    }

    /**
     * Always succeeds and ignores showLogin, where the real check fails when no HUAWEI ID is
     * signed in.
     */
    public Task<IsEnvReadyResult> isEnvReady(boolean showLogin) {
        return new Task<>(new IsEnvReadyResult(), null);
    }

    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        List<ProductInfo> found = new ArrayList<>();
        for (String id : req.getProductIds()) {
            ProductInfo p = StandIn.find(id, req.getPriceType());
            if (p != null) {
                found.add(p);
            }
        }
        return new Task<>(new ProductInfoResult(found), null);
    }

    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        ProductInfo p = StandIn.find(req.getProductId(), req.getPriceType());
        if (p == null) {
            return new Task<>(null, new IapApiException(60001, "no product " + req.getProductId()));
        }
        return new Task<>(new PurchaseIntentResult(new Status(0, "success", () -> StandIn.pay(p, req.getDeveloperPayload()))), null);
    }

    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        Intent intent = data != null ? data : new Intent();
        PurchaseResultInfo info = new PurchaseResultInfo();
        info.setReturnCode(intent.getIntExtra("returnCode", -1));
        info.setErrMsg(intent.getStringExtra("errMsg"));
        info.setInAppPurchaseData(intent.getStringExtra("inAppPurchaseData"));
        info.setInAppDataSignature(intent.getStringExtra("inAppDataSignature"));
        return info;
    }

    /**
     * Reads only the price type: all matches come back at once and a continuation token in req is
     * ignored, where the SDK pages results.
     */
    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        List<String> data = new ArrayList<>();
        List<String> items = new ArrayList<>();
        List<String> signatures = new ArrayList<>();
        synchronized (StandIn.class) {
            for (JSONObject o : StandIn.owned) {
                if (o.optInt("kind") == req.getPriceType()) {
                    data.add(o.toString());
                    items.add(o.optString("productId"));
                    signatures.add(StandIn.sign(o.toString()));
                }
            }
        }
        return new Task<>(new OwnedPurchasesResult(data, items, signatures), null);
    }

    public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
        synchronized (StandIn.class) {
            if (StandIn.owned.removeIf(o -> o.optString("purchaseToken").equals(req.getPurchaseToken()))) {
                return new Task<>(new ConsumeOwnedPurchaseResult(), null);
            }
        }
        return new Task<>(null, new IapApiException(60052, "product not owned"));
    }

    public Task<StartIapActivityResult> startIapActivity(StartIapActivityReq req) {
        return new Task<>(new StartIapActivityResult(), null);
    }
}
