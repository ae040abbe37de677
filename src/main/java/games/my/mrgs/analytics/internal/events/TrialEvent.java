package games.my.mrgs.analytics.internal.events;

/**
 * The start of a free trial of a subscription; the price is what it costs after the trial.
 */
public final class TrialEvent extends SubscriptionEvent {
    public TrialEvent(String contentId, String orderId, String currency, double price) {
        super(contentId, orderId, currency, price);
    }
}
