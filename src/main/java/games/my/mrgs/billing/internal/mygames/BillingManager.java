/*
 * Listens for purchase-update broadcasts and forwards each one to the listener given at
 * construction. connect() registers the single receiver and disconnect() unregisters it, and an
 * isRegistered flag guarded by the instance lock makes repeated calls of either a no-op. connect()
 * must run before any update can arrive, and disconnect() must be called on the same manager to
 * release the receiver from the context. Each broadcast is decoded by BillingHelper into an
 * OperationResult and a purchase list before the listener sees it.
 */
package games.my.mrgs.billing.internal.mygames;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.List;

final class BillingManager {
    static final String ACTION_PURCHASES_UPDATED = "games.my.mrgs.mygames.billing.PURCHASES_UPDATED";
    private final BillingBroadcastReceiver receiver;
    private final Context context;
    private final OnPurchasesUpdatedListener listener;
    /**
     * Read and written only inside synchronized(this), so two threads cannot register the receiver
     * twice, and an unregister is never attempted for a receiver that is not registered, which
     * Android rejects with IllegalArgumentException.
     */
    private boolean isRegistered;

    BillingManager(Context context, OnPurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
        receiver = new BillingBroadcastReceiver();
    }

    final void connect() {
        synchronized (this) {
            if (!isRegistered) {
                IntentFilter filter = new IntentFilter(ACTION_PURCHASES_UPDATED);
                // From this API level a dynamically registered receiver takes an export flag;
                // RECEIVER_NOT_EXPORTED means only broadcasts sent from this app are delivered.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(receiver, filter);
                }
                isRegistered = true;
            }
        }
    }

    final void disconnect() {
        synchronized (this) {
            if (isRegistered) {
                context.unregisterReceiver(receiver);
                isRegistered = false;
            }
        }
    }

    final OnPurchasesUpdatedListener getPurchasesUpdatedListener() {
        return listener;
    }

    private final class BillingBroadcastReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            // The result comes from the intent itself and the purchases from its extras bundle;
            // both go to the listener in one call.
            OperationResult result = BillingHelper.retrieveResult(intent);
            List<Purchase> items = BillingHelper.retrievePurchases(intent.getExtras());
            listener.onPurchasesUpdated(result, items);
        }
    }
}
