/*
 * Loads the Facebook catalogue and cuts the answer down, in place, to the product ids the request
 * asked for before handing the same response on. The requested ids are lower-cased once in the
 * constructor, and each catalogue id is lower-cased at compare time, so "Gem_Pack" matches
 * "gem_pack".
 */
package games.my.mrgs.billing.internal.facebook;

import android.content.Context;

import com.facebook.gamingservices.cloudgaming.DaemonRequest;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import games.my.mrgs.billing.MRGSBillingEntities;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Loads the catalogue and keeps only the requested products, ids compared ignoring case.
 */
public class ProductCollector {
    private final Context context;
    private final Set<String> ids = new HashSet<>();

    public ProductCollector(Context context, MRGSBillingEntities.MRGSBankProductsRequest request) {
        this.context = context;
        for (String id : request.getIds()) {
            // Locale.US keeps the lower-casing the same on every device, whatever its language.
            ids.add(id.toLowerCase(Locale.US));
        }
    }

    public void collect(DaemonRequest.Callback callback) {
        InAppPurchaseLibrary.getCatalog(context, response -> {
            JSONArray array = response != null ? response.getJSONArray() : null;
            if (array != null) {
                // Walking from the end means remove(i) only shifts entries that have already been
                // checked. Walking forward over [A, B, C] and removing B would move C to index 1
                // and skip it.
                for (int i = array.length() - 1; i >= 0; i--) {
                    JSONObject product = array.optJSONObject(i);
                    if (product == null || !ids.contains(product.optString("productID").toLowerCase(Locale.US))) {
                        array.remove(i);
                    }
                }
            }
            // The callback is always called, even when the response or its array is null, and it
            // gets the original response object with the filtered array.
            callback.onCompleted(response);
        });
    }
}
