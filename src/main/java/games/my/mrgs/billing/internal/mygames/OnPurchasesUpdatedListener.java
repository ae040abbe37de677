/*
 * Receives one purchase outcome, with purchases that may be null.
 */
package games.my.mrgs.billing.internal.mygames;

import java.util.List;

public interface OnPurchasesUpdatedListener {
    void onPurchasesUpdated(OperationResult result, List<Purchase> purchases);
}
