/*
 * Holds the answer to a product request: the products that loaded, the skus that did not, and an
 * error that is non-null only for a failed request. The private constructor stores its three
 * values as given. The public constructor and the list-based newInstance build fresh lists, while
 * newInstance(MRGSError) gives empty immutable lists, so only isError() tells a failure from a
 * request that found nothing.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The products a store returned and the requested skus it did not know; or an error with no
 * products.
 */
public class BankProductsResponse implements MRGSBillingEntities.MRGSBankProductsResponse {
    private final List<MRGSBillingProduct> validItems;
    private final List<String> invalidItems;
    private final MRGSError error;

    private BankProductsResponse(List<MRGSBillingProduct> validItems, List<String> invalidItems, MRGSError error) {
        this.validItems = validItems;
        this.invalidItems = invalidItems;
        this.error = error;
    }

    /**
     * The loaded products, and placeholders for the products that did not load (their skus
     * become the invalid items).
     */
    public BankProductsResponse(List<? extends MRGSBillingEntities.MRGSBankProduct> valid,
                                List<? extends MRGSBillingEntities.MRGSBankProduct> failed) {
        // Starts from new empty lists that the two loops then fill. Each valid entry must be an
        // MRGSBillingProduct, or the cast throws ClassCastException; of each failed entry only its
        // sku is kept.
        this(new ArrayList<>(), new ArrayList<>(), null);
        for (MRGSBillingEntities.MRGSBankProduct product : valid) {
            validItems.add((MRGSBillingProduct) product);
        }
        for (MRGSBillingEntities.MRGSBankProduct product : failed) {
            invalidItems.add(product.getSku());
        }
    }

    public static BankProductsResponse newInstance(List<? extends MRGSBillingProduct> validItems, Collection<?> invalidSkus) {
        List<String> invalid = new ArrayList<>();
        // String.valueOf turns any element into text, so an Integer 7 becomes "7" and a null
        // becomes "null".
        for (Object sku : invalidSkus) {
            invalid.add(String.valueOf(sku));
        }
        return new BankProductsResponse(new ArrayList<>(validItems), invalid, null);
    }

    public static BankProductsResponse newInstance(MRGSError error) {
        return new BankProductsResponse(Collections.emptyList(), Collections.emptyList(), error);
    }

    @Override
    public List<MRGSBillingProduct> getValidItems() {
        return validItems;
    }

    @Override
    public List<String> getInvalidItems() {
        return invalidItems;
    }

    @Override
    public boolean isError() {
        return error != null;
    }

    @Override
    public MRGSError getError() {
        return error;
    }

    @Override
    public String toString() {
        return "BankProductsResponse{valid=" + validItems + ", invalid=" + invalidItems + ", error=" + error + "}";
    }
}
