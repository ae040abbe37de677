package games.my.mrgs.billing.internal;

import android.content.SharedPreferences;

import games.my.mrgs.utils.MRGSSharedPreferences;

/**
 * The receipts the server verified, per user, kept across restarts. The backends name the same
 * two calls markVerified/isVerified and add/contains.
 */
public class ReceiptTracker {
    private final SharedPreferences prefs = MRGSSharedPreferences.newInstance("mrgs.billing.receipts");

    public void markVerified(String transactionId, String userId) {
        prefs.edit().putBoolean(key(transactionId, userId), true).apply();
    }

    public boolean isVerified(String transactionId, String userId) {
        return prefs.getBoolean(key(transactionId, userId), false);
    }

    public void add(String transactionId, String userId) {
        markVerified(transactionId, userId);
    }

    public boolean contains(String transactionId, String userId) {
        return isVerified(transactionId, userId);
    }

    private static String key(String transactionId, String userId) {
        return transactionId + "\n" + userId;
    }
}
