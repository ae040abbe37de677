package games.my.mrgs.analytics.internal.events;

import java.util.Map;
import java.util.TreeMap;

/**
 * A store subscription as AppsFlyer params. The price goes as af_price, not af_revenue: the
 * payment itself is counted by the af_purchase event.
 */
public class SubscriptionEvent {
    private final Map<String, Object> params = new TreeMap<>();

    public SubscriptionEvent(String contentId, String orderId, String currency, double price) {
        params.put("af_content_id", contentId);
        params.put("af_order_id", orderId);
        params.put("af_currency", currency);
        params.put("af_price", price);
    }

    public Map<String, Object> toMap() {
        return new TreeMap<>(params);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + params;
    }
}
