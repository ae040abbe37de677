package games.my.mrgs.billing.internal;

import java.util.Objects;

/**
 * A store order of one user.
 */
public final class PurchaseKey {
    private final String orderId;
    private final String userId;

    public PurchaseKey(String orderId, String userId) {
        this.orderId = orderId;
        this.userId = userId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PurchaseKey && Objects.equals(orderId, ((PurchaseKey) o).orderId)
                && Objects.equals(userId, ((PurchaseKey) o).userId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(orderId, userId);
    }
}
