package games.my.mrgs.billing.internal;

import games.my.mrgs.utils.MRGSPair;

/**
 * A store order of one user: equal to another with the same order and user.
 */
public final class PurchaseKey extends MRGSPair<String, String> {
    public PurchaseKey(String orderId, String userId) {
        super(orderId, userId);
    }
}
