package games.my.mrgs.billing.internal;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The orders acknowledged with the store in this run, per user.
 */
public class AcknowledgedPurchases {
    private final Set<PurchaseKey> keys = Collections.synchronizedSet(new HashSet<>());

    public void add(PurchaseKey key) {
        keys.add(key);
    }

    public boolean contains(String orderId, String userId) {
        return keys.contains(new PurchaseKey(orderId, userId));
    }
}
