package games.my.mrgs.billing;

import games.my.mrgs.billing.internal.TransactionRecord;
import games.my.mrgs.billing.internal.TransactionStorage;

/**
 * The transactions sent to the server and settled, per user, kept across restarts.
 */
final class MRGSBillingTransactions extends TransactionStorage {
    boolean isTransactionSent(String transactionId, String userId) {
        return isExist(transactionId, userId);
    }

    void saveTransaction(String transactionId, String userId) {
        write(new TransactionRecord(transactionId, userId));
    }
}
