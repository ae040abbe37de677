/*
 * Lets a test wait for the billing's delegate calls in the order they happened. Each callback
 * appends a name and its argument to two parallel lists at the same index. await walks those lists
 * with a cursor, so each call is read once, and a wrong or missing call fails with the whole
 * record in its message.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;
import games.my.mrgs.TestSdk;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Records each delegate call as "name" with its argument, for the billing tests.
 */
public class RecordingDelegate implements MRGSBillingDelegate {
    /**
     * Always the same length as results: record adds to both, so results at index i is the
     * argument of the call named at events index i.
     */
    public final List<String> events = new ArrayList<>();
    public final List<Object> results = new ArrayList<>();
    /**
     * Index of the call the next await returns; it only moves forward.
     */
    private int next;

    private void record(String name, Object result) {
        events.add(name);
        results.add(result);
    }

    /**
     * Waits for the call after the one the previous await returned, checks its name and returns
     * its argument.
     */
    @SuppressWarnings("unchecked")
    public <T> T await(String name) {
        // The slot is claimed before waiting, so even a failed await advances and the next await
        // reads the call after it.
        int index = next++;
        try {
            TestSdk.await(() -> events.size() > index);
        } catch (AssertionError e) {
            // Rethrows with every name and argument recorded so far, so the failure shows what
            // arrived instead.
            throw new AssertionError("no " + name + " after " + events + " " + results, e);
        }
        // Fails when the call in this slot has another name, e.g. awaiting "success" when the
        // purchase was "cancelled".
        if (!name.equals(events.get(index))) {
            throw new AssertionError("expected " + name + " but got " + events.get(index) + ": " + results.get(index));
        }
        return (T) results.get(index);
    }

    @Override
    public void onReceiveProductsResponse(MRGSBankProductsResponse response) {
        record("products", response);
    }

    @Override
    public void onReceiveProductsError(MRGSBankProductsResponse response) {
        record("productsError", response);
    }

    @Override
    public void onReceiveSuccessfulPurchase(MRGSBankPurchaseResult result) {
        record("success", result);
    }

    @Override
    public void onReceiveFailedPurchase(MRGSBankPurchaseResult result) {
        record("failed", result);
    }

    @Override
    public void onReceiveCancelledPurchase(MRGSBankPurchaseResult result) {
        record("cancelled", result);
    }

    @Override
    public void onReceivePendingPurchase(MRGSBankPurchaseResult result) {
        record("pending", result);
    }

    @Override
    public void onTransactionsRestoreCompleted() {
        // Restore completion has no argument, so null is recorded to keep both lists aligned.
        record("restored", null);
    }

    @Override
    public void onReceiveFailedRestoreTransactions(MRGSError error) {
        record("restoreFailed", error);
    }
}
