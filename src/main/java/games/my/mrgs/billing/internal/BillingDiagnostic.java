/*
 * Counts product loads, restores and purchases for one instance. Every increment and toString take
 * the instance's lock, so the three printed counts form one consistent snapshot.
 */
package games.my.mrgs.billing.internal;

/**
 * How often each billing step ran, for the integration check.
 */
public class BillingDiagnostic {
    private int productLoads;
    private int restores;
    private int purchases;

    public synchronized void loadProducts() {
        productLoads++;
    }

    public synchronized void restoreTransactions() {
        restores++;
    }

    public synchronized void buyProduct() {
        purchases++;
    }

    @Override
    public synchronized String toString() {
        return "BillingDiagnostic{productLoads=" + productLoads + ", restores=" + restores + ", purchases=" + purchases + "}";
    }
}
