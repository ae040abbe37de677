/*
 * Names the foreground and background hooks, adding nothing to OnLifecycleListener.
 */
package games.my.mrgs.billing;

public interface BillingListener extends OnLifecycleListener {
}
