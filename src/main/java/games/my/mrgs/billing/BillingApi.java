/*
 * Names a backend's starting contract, adding nothing to BillingStarter's startConnection.
 */
package games.my.mrgs.billing;

public interface BillingApi extends BillingStarter {
}
