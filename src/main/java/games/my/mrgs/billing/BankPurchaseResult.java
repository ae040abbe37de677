/*
 * Carries the outcome of one purchase: the product id and item, the store's transaction, the
 * developer payload and an error. The four-argument constructors each pass null for whichever of
 * transaction and error they lack. isError() looks only at the error, so a result built with both
 * a transaction and an error still counts as failed.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankTransaction;

/**
 * A purchase's outcome; an error when it was made with one.
 */
public class BankPurchaseResult implements MRGSBillingEntities.MRGSBankPurchaseResult {
    private String productIdentifier;
    private MRGSBillingProduct purchaseItem;
    private MRGSBankTransaction transaction;
    private String developerPayload;
    /**
     * Package-private and non-final, so code in this package can set or clear it after
     * construction, which changes what isError() returns.
     */
    MRGSError error;

    public BankPurchaseResult(String productId, MRGSBillingProduct item, MRGSBankTransaction transaction, String payload) {
        this(productId, item, transaction, null, payload);
    }

    public BankPurchaseResult(String productId, MRGSBillingProduct item, MRGSError error, String payload) {
        this(productId, item, null, error, payload);
    }

    public BankPurchaseResult(String productId, MRGSBillingProduct item, MRGSBankTransaction transaction, MRGSError error, String payload) {
        this.productIdentifier = productId;
        this.purchaseItem = item;
        this.transaction = transaction;
        this.error = error;
        this.developerPayload = payload;
    }

    @Override
    public String getProductId() {
        return productIdentifier;
    }

    /**
     * Reads the same field as getProductId(), so setProductIdentifier changes both.
     */
    public String getProductIdentifier() {
        return productIdentifier;
    }

    public void setProductIdentifier(String productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    @Override
    public MRGSBillingProduct getPurchaseItem() {
        return purchaseItem;
    }

    public void setPurchaseItem(MRGSBillingProduct purchaseItem) {
        this.purchaseItem = purchaseItem;
    }

    @Override
    public MRGSBankTransaction getTransaction() {
        return transaction;
    }

    @Override
    public String getDeveloperPayload() {
        return developerPayload;
    }

    public void setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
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
        // Leaves out the purchase item.
        return "BankPurchaseResult{productId=" + productIdentifier + ", transaction=" + transaction
                + ", payload=" + developerPayload + ", error=" + error + "}";
    }
}
