package games.my.mrgs.billing.internal;

import com.gaa.sdk.iap.ProductDetail;

import games.my.mrgs.billing.BillingProduct;

/**
 * A ONE store product, keeping the store's details. The type comes from the store's: "inapp" is
 * "cons", the subscription types are "subs".
 */
public class OneStoreProduct extends BillingProduct {
    private final ProductDetail detail;

    public OneStoreProduct(ProductDetail detail) {
        super(detail.getProductId());
        this.detail = detail;
        type = "inapp".equals(detail.getType()) ? "cons" : "subs";
        title = detail.getTitle();
        price = detail.getPrice();
        priceMicros = detail.getPriceAmountMicros();
        currency = detail.getPriceCurrencyCode();
    }

    /**
     * The store's own product type, as its purchase flow takes it.
     */
    public String storeProductType() {
        return detail.getType();
    }

    public ProductDetail productInfo() {
        return detail;
    }
}
