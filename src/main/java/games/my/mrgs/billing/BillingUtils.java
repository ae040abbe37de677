/*
 * Adapts products for the delegate: a list becomes a response with no invalid skus and no error,
 * and one product becomes the transaction TransactionFactory builds for it.
 */
package games.my.mrgs.billing;

import java.util.Collections;
import java.util.List;

final class BillingUtils {
    private BillingUtils() {
    }

    static MRGSBillingEntities.MRGSBankProductsResponse toProductResponse(List<? extends MRGSBillingProduct> products) {
        return BankProductsResponse.newInstance(products, Collections.emptyList());
    }

    static MRGSBillingEntities.MRGSBankTransaction toTransaction(MRGSBillingProduct product) {
        return TransactionFactory.createTransaction(product);
    }
}
