/*
 * Wraps Google Play SkuDetails as a product, copying sku, title, description, price text, micros
 * and currency once, when it is built. priceMicros is the decimal text of the long, so 990000
 * becomes "990000".
 */
package games.my.mrgs.billing;

import com.android.billingclient.api.SkuDetails;

import games.my.mrgs.utils.MRGSStringUtils;

/**
 * A Google Play product, keeping the store's details. The type is the one the game requested.
 */
public class MRGSGoogleBillingProduct extends MRGSBillingProduct {
    private final SkuDetails skuDetails;

    /**
     * skuDetails must not be null, since it is dereferenced here.
     */
    private MRGSGoogleBillingProduct(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
        sku = skuDetails.getSku();
        title = skuDetails.getTitle();
        description = skuDetails.getDescription();
        price = skuDetails.getPrice();
        priceMicros = String.valueOf(skuDetails.getPriceAmountMicros());
        currency = skuDetails.getPriceCurrencyCode();
    }

    public static MRGSGoogleBillingProduct fromGoogleDetails(SkuDetails skuDetails) {
        return new MRGSGoogleBillingProduct(skuDetails);
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public String getSkuDetailsOriginalJson() {
        return skuDetails.getOriginalJson();
    }

    public boolean hasIntroductoryPrice() {
        // True when the intro price text is non-empty or its micros are above zero, so either one
        // alone is enough.
        return MRGSStringUtils.isNotEmpty(skuDetails.getIntroductoryPrice())
                || skuDetails.getIntroductoryPriceAmountMicros() > 0;
    }
}
