/*
 * Names the receipt-check listener for the backends, adding no methods.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.billing.OnPurchaseValidationListener;

public interface BillingCallbacks extends OnPurchaseValidationListener {
}
