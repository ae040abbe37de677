package games.my.mrgs.billing.internal.facebook;

import android.content.Context;

import com.facebook.gamingservices.cloudgaming.DaemonRequest;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import java.util.Map;

/**
 * Loads the user's unconsumed purchases; the caller matches them to its products.
 */
public class OwnedPurchasesCollector {
    private final Context context;

    public OwnedPurchasesCollector(Context context, Map<String, Product> products) {
        this.context = context;
    }

    public void collect(DaemonRequest.Callback callback) {
        InAppPurchaseLibrary.getPurchases(context, callback);
    }
}
