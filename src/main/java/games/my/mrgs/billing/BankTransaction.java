/*
 * Holds a store purchase in the shape the billing interface reports, built from a Google Play
 * Purchase or an Amazon receipt. Every field starts with a default ("" for text, 1 for quantity),
 * and a value the source does not supply keeps it: an Amazon receipt leaves the signature empty
 * and the quantity at 1. The setters are public, so other code can also fill an empty instance
 * through them.
 */
package games.my.mrgs.billing;

import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;
import com.android.billingclient.api.Purchase;

public class BankTransaction implements MRGSBillingEntities.MRGSBankTransaction {
    private String transactionId = "";
    private String rawPurchaseResult = "";
    private String signature = "";
    private int quantity = 1;

    /**
     * A Google Play purchase: its order id ("" for none), JSON, signature and quantity.
     */
    public static BankTransaction fromPurchase(Purchase purchase) {
        BankTransaction transaction = new BankTransaction();
        // A null order id is stored as "", so this path never yields a null transaction id; the
        // JSON and signature are copied as the store gives them.
        transaction.setTransactionId(purchase.getOrderId() != null ? purchase.getOrderId() : "");
        transaction.setRawPurchaseResult(purchase.getOriginalJson());
        transaction.setSignature(purchase.getSignature());
        transaction.setQuantity(purchase.getQuantity());
        return transaction;
    }

    /**
     * Amazon's purchase answer carries its receipt, and the transaction is built from that receipt
     * alone.
     */
    public static BankTransaction fromPurchase(PurchaseResponse response) {
        return fromReceipt(response.getReceipt());
    }

    /**
     * An Amazon receipt: its id and JSON.
     */
    public static BankTransaction fromReceipt(Receipt receipt) {
        BankTransaction transaction = new BankTransaction();
        transaction.setTransactionId(receipt.getReceiptId());
        transaction.setRawPurchaseResult(receipt.toJSON().toString());
        return transaction;
    }

    @Override
    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    @Override
    public String getRawPurchaseResult() {
        return rawPurchaseResult;
    }

    public void setRawPurchaseResult(String rawPurchaseResult) {
        this.rawPurchaseResult = rawPurchaseResult;
    }

    @Override
    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    @Override
    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * The server's first-purchase marks are not part of its answers here, so these are false.
     */
    @Override
    public boolean isFirstForUser() {
        return false;
    }

    @Override
    public boolean isFirstForDevice() {
        return false;
    }

    @Override
    public boolean isFirstForApplication() {
        return false;
    }

    @Override
    public String toString() {
        // Leaves out the raw purchase JSON and the signature.
        return "BankTransaction{id=" + transactionId + ", quantity=" + quantity + "}";
    }
}
