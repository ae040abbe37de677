/*
 * Remembers which transaction ids each user has had validated by the server, so that a transaction
 * is not processed twice. The set is loaded from shared preferences when the object is built, and
 * each new record rewrites the whole stored JSON array.
 */
package games.my.mrgs.billing.internal;

import android.content.SharedPreferences;

import games.my.mrgs.utils.MRGSSharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The transactions the server validated, per user, kept across restarts.
 */
public class TransactionStorage {
    private static final String PREFS = "mrgs.billing.transactions";
    private static final String KEY = "records";

    /**
     * LinkedHashSet drops duplicates through TransactionRecord equality and keeps insertion order,
     * so the stored array lists records in the order they were first written.
     */
    private final Set<TransactionRecord> records = new LinkedHashSet<>();
    private final SharedPreferences prefs = MRGSSharedPreferences.newInstance(PREFS);

    public TransactionStorage() {
        try {
            JSONArray array = new JSONArray(prefs.getString(KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                records.add(new TransactionRecord(array.getJSONObject(i)));
            }
        } catch (JSONException ignored) {
            // An unreadable list starts empty.
        }
    }

    public synchronized boolean isExist(String transactionId, String userId) {
        // A null id or user answers false without building a record; otherwise a lookup record is
        // built and matched by equals against the stored ones.
        return transactionId != null && userId != null && records.contains(new TransactionRecord(transactionId, userId));
    }

    public synchronized void write(TransactionRecord record) {
        // add returns false for a record that is already held, so a duplicate write leaves the
        // preferences untouched.
        if (records.add(record)) {
            JSONArray array = new JSONArray();
            try {
                for (TransactionRecord each : records) {
                    array.put(each.toJson());
                }
            } catch (JSONException ignored) {
                // Records hold only strings and a number.
            }
            // apply() commits in memory at once and writes to disk in the background, so the
            // caller does not block on storage.
            prefs.edit().putString(KEY, array.toString()).apply();
        }
    }
}
