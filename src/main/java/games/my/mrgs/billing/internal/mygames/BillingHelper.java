package games.my.mrgs.billing.internal.mygames;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The extras of the purchases-updated broadcast: a response code (0 done, 1 cancelled, other
 * errors), a message, and the purchases as JSON texts.
 */
final class BillingHelper {
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String DEBUG_MESSAGE = "DEBUG_MESSAGE";
    static final String PURCHASES = "PURCHASES";
    /**
     * The code of a broadcast that carries none.
     */
    static final int NO_CODE = 6;

    private BillingHelper() {
    }

    static OperationResult retrieveResult(Intent intent) {
        return new OperationResult(intent.getIntExtra(RESPONSE_CODE, NO_CODE), intent.getStringExtra(DEBUG_MESSAGE));
    }

    /**
     * The purchases, or null when the extras hold none or one is not JSON.
     */
    static List<Purchase> retrievePurchases(Bundle extras) {
        ArrayList<String> texts = extras != null ? extras.getStringArrayList(PURCHASES) : null;
        if (texts == null) {
            return null;
        }
        List<Purchase> purchases = new ArrayList<>();
        try {
            for (String text : texts) {
                purchases.add(new Purchase(text));
            }
        } catch (JSONException e) {
            return null;
        }
        return purchases;
    }
}
