/*
 * Declares the operations every store backend offers and picks the backend by store name.
 * newInstance maps each known name to that backend's own factory or constructor, while getInstance
 * reads the backend the running service holds rather than making one. The abstract methods cover
 * product loading, purchases, restores, availability checks, subscription management and promo
 * codes, with results going to the delegate given to setDelegate.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;

import java.util.List;

/**
 * The game's billing: one store's backend, made by MRGService.start for the store its settings
 * name. Every delegate callback comes on the UI thread.
 */
public abstract class MRGSBilling {
    protected static final String TAG = "MRGSBilling";

    public interface MRGSBillingAvailableCallback {
        void onAvailable(boolean available);
    }

    /**
     * The backend the start made; null when the settings named no store.
     */
    public static MRGSBilling getInstance() {
        // Requires the service's instance to be an MRGServiceImpl; otherwise the cast throws
        // ClassCastException.
        return ((MRGServiceImpl) MRGService.getInstance()).getBilling();
    }

    /**
     * Makes the backend for the store name, as its getBillingName() returns it.
     */
    public static MRGSBilling newInstance(String store) {
        // The match is exact and case-sensitive: "Google" throws IllegalArgumentException, and a
        // null name throws NullPointerException from the switch itself.
        switch (store) {
            case "google":
                return GoogleBilling.newInstance();
            case "my-games":
                return new MyGamesBilling();
            case "samsung":
                // Reads the Samsung params from the service's settings at the moment this call
                // runs.
                return SamsungBilling.newInstance(MRGService.getInstance().getSettings().getSamsungBillingParams());
            case "huawei":
                return new HuaweiBilling();
            case "facebook-cloud":
                return FacebookCloudBilling.newInstance();
            case "onestore":
                return new OneStoreBilling();
            case "amazon":
                return AmazonBilling.create();
            default:
                throw new IllegalArgumentException("MRGSBilling: unknown store " + store);
        }
    }

    public abstract String getBillingName();

    public abstract void setDelegate(MRGSBillingDelegate delegate);

    public abstract void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request);

    public abstract void restoreTransaction();

    /**
     * Two forms of the availability check: this one answers through the callback, and the next
     * returns the answer directly.
     */
    public abstract void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback);

    public abstract boolean isBillingAvailable(Context context);

    public abstract void autoRestoreTransactions(boolean autoRestore);

    public abstract void buyItem(String sku);

    public abstract void buyItem(String sku, String developerPayload);

    public abstract void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request);

    public abstract void openSubscriptionManager(Activity activity);

    public abstract void redeemPromoCode(String promoCode);

    public abstract List<MRGSBillingProduct> getLoadedProducts();

    public abstract MRGSBillingProduct getProductInfo(String sku);
}
