// Stand-in for the Amazon Appstore SDK, not the real one.
// The "store" is StandIn: each response reaches the listener once, on the stand-in's thread.
package com.amazon.device.iap;

import static com.amazon.device.iap.model.PurchaseResponse.RequestStatus.*;

import android.content.Context;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public final class PurchasingService {
    /**
     * Every response carries this one fixed user id, where the real SDK reports the signed-in
     * Amazon account.
     */
    private static final UserData user = new UserData("stand-in-user");
    private static volatile PurchasingListener listener;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener l) { listener = l; }

    private static void answer(Consumer<PurchasingListener> response) {
        StandIn.later(() -> {
            if (listener != null) {
                response.accept(listener);
            }
        });
    }

    public static RequestId getProductData(Set<String> skus) {
        RequestId id = new RequestId();
        answer(l -> {
            Map<String, Product> found = new HashMap<>(StandIn.products);
            found.keySet().retainAll(skus);
            Set<String> unavailable = new HashSet<>(skus);
            unavailable.removeAll(found.keySet());
            l.onProductDataResponse(new ProductDataResponse(id, found, unavailable));
        });
        return id;
    }

    // Every remembered receipt is listed, whatever reset says.
    public static RequestId getPurchaseUpdates(boolean reset) {
        answer(l -> l.onPurchaseUpdatesResponse(
                new PurchaseUpdatesResponse(new ArrayList<>(StandIn.receipts.values()), user)));
        // The returned id appears in no response, whereas the real SDK's purchase-updates response
        // carries the id it returned.
        return new RequestId();
    }

    public static RequestId purchase(String sku) {
        RequestId id = new RequestId();
        answer(l -> {
            Product p = StandIn.products.get(sku);
            PurchaseResponse.RequestStatus status = !StandIn.paid ? FAILED : p == null ? INVALID_SKU
                    : p.getProductType() != ProductType.CONSUMABLE && StandIn.receipts.values().stream()
                            .anyMatch(r -> r.getSku().equals(sku)) ? ALREADY_PURCHASED : SUCCESSFUL;
            Receipt receipt = null;
            if (status == SUCCESSFUL) {
                receipt = new Receipt(sku);
                StandIn.receipts.put(receipt.getReceiptId(), receipt);
            }
            l.onPurchaseResponse(new PurchaseResponse(id, status, receipt, user));
        });
        return id;
    }

    // A fulfilled consumable is used up; entitlements and subscriptions stay.
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        Receipt r = StandIn.receipts.get(receiptId);
        Product p = r == null ? null : StandIn.products.get(r.getSku());
        if (result == FulfillmentResult.FULFILLED && p != null && p.getProductType() == ProductType.CONSUMABLE) {
            StandIn.receipts.remove(receiptId);
        }
    }
}
