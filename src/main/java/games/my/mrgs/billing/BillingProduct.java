package games.my.mrgs.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingProduct extends MRGSBillingProduct {
    public BillingProduct() {
    }

    /**
     * A product known only by its sku.
     */
    public BillingProduct(String sku) {
        this.sku = sku;
    }

    /**
     * A product with the sku ("productId") of the store's product details JSON.
     */
    public static BillingProduct createWithPurchaseInfo(String productDetailsJson) {
        try {
            return new BillingProduct(new JSONObject(productDetailsJson).optString("productId", null));
        } catch (JSONException e) {
            return new BillingProduct(null);
        }
    }
}
