package games.my.mrgs.billing;

/**
 * A backend that connects to its store when the SDK starts.
 */
public interface BillingStarter {
    void startConnection();
}
