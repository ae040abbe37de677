package games.my.mrgs.internal;

/**
 * Hands the store's purchases on to the tracking SDKs the game started.
 */
public final class MRGSMobTrackingDispatcher {
    private MRGSMobTrackingDispatcher() {
    }

    /**
     * A purchase the store reported, with the store's product details, purchase data and
     * signature as JSON texts.
     */
    public static void dispatchPurchase(String skuDetailsJson, String purchaseJson, String signature) {
    }
}
