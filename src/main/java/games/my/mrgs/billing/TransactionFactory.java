package games.my.mrgs.billing;

/**
 * The transaction reported with a failed purchase: the product's transaction id and raw purchase,
 * empty for no product. The backends name it create, createTransaction or fromProduct.
 */
public final class TransactionFactory {
    private TransactionFactory() {
    }

    public static BankTransaction createTransaction(MRGSBillingProduct product) {
        BankTransaction transaction = new BankTransaction();
        if (product != null) {
            transaction.setTransactionId(product.transactionId != null ? product.transactionId : "");
            transaction.setRawPurchaseResult(product.rawPurchaseInfo != null ? product.rawPurchaseInfo : "");
        }
        return transaction;
    }

    public static BankTransaction create(MRGSBillingProduct product) {
        return createTransaction(product);
    }

    public static BankTransaction fromProduct(MRGSBillingProduct product) {
        return createTransaction(product);
    }
}
