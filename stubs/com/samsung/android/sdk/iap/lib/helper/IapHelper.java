// Stand-in for the Samsung IAP SDK, not the real one.
// The "store" is StandIn: each call is answered once, on the main looper (as the real one does).
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.StandIn;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public final class IapHelper {
    private static final ErrorVo NONE = new ErrorVo(0, "");
    private static IapHelper instance;

    /**
     * The context is ignored here, and one shared helper is returned for any context.
     */
    public static synchronized IapHelper getInstance(Context context) {
        if (instance == null) {
            instance = new IapHelper();
        }
        return instance;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // The stand-in answers the same in every mode.
    public void setOperationMode(HelperDefine.OperationMode mode) {
    }

    /** ids: comma-separated item ids, "" for all. */
    public void getProductsDetails(String ids, OnGetProductsDetailsListener l) {
        int fail = StandIn.takeProductsFailure();
        post(() -> {
            ArrayList<ProductVo> list = new ArrayList<>();
            if (fail != 0) {
                l.onGetProducts(new ErrorVo(fail, "Products request failed"), list);
                return;
            }
            List<String> wanted = Arrays.asList(ids.split(","));
            for (ProductVo p : StandIn.products().values()) {
                if (ids.isEmpty() || wanted.contains(p.getItemId())) {
                    list.add(p);
                }
            }
            l.onGetProducts(NONE, list);
        });
    }

    /**
     * No payment screen is shown and showSuccessDialog is ignored; StandIn.paid() alone decides
     * the outcome.
     */
    public void startPayment(String itemId, String passThroughParam, boolean showSuccessDialog, OnPaymentListener l) {
        post(() -> {
            ProductVo p = StandIn.products().get(itemId);
            if (!StandIn.paid() || p == null) {
                l.onPayment(StandIn.paid() ? new ErrorVo(-1002, "Item not found") : new ErrorVo(1, "Payment canceled"), null);
                return;
            }
            String paymentId = UUID.randomUUID().toString();
            String purchaseId = UUID.randomUUID().toString();
            StandIn.owned().put(purchaseId, new OwnedProductVo(p.getType(), itemId, purchaseId, paymentId, passThroughParam));
            // The verify URL uses the reserved .invalid domain instead of the real store's
            // verification address, so a server-side check against it cannot succeed.
            l.onPayment(NONE, new PurchaseVo(paymentId, purchaseId, "https://stand-in.invalid/verify?purchaseID=" + purchaseId, itemId));
        });
    }

    /** type: "item", "subscription" or "all". */
    public void getOwnedList(String type, OnGetOwnedListListener l) {
        post(() -> {
            ArrayList<OwnedProductVo> list = new ArrayList<>();
            for (OwnedProductVo o : StandIn.owned().values()) {
                if ("all".equals(type) || type.equals(o.getType())) {
                    list.add(o);
                }
            }
            l.onGetOwnedProducts(NONE, list);
        });
    }

    /** purchaseIds: comma-separated. */
    public void consumePurchasedItems(String purchaseIds, OnConsumePurchasedItemsListener l) {
        post(() -> {
            ArrayList<ConsumeVo> list = new ArrayList<>();
            for (String id : purchaseIds.split(",")) {
                OwnedProductVo o = StandIn.owned().get(id);
                boolean consumed = o != null && o.getIsConsumable() && StandIn.owned().remove(id) != null;
                list.add(new ConsumeVo(id, consumed ? 0 : 1));
            }
            l.onConsumePurchasedItems(NONE, list);
        });
    }
}
