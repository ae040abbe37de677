// Stand-in for Google Play Billing, not the real library.
// Test control of the stand-in store; only test code calls it.
package com.android.billingclient.api;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class StandIn {
    static final Map<String, SkuDetails> products = new ConcurrentHashMap<>();
    static final Map<String, Purchase> owned = new ConcurrentHashMap<>();
    static volatile boolean paid;
    static volatile String oldToken;
    private static final Executor store = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "play-billing-stand-in");
        t.setDaemon(true);
        return t;
    });

    static void run(Runnable r) { store.execute(r); }

    public static void reset() {
        products.clear();
        owned.clear();
        paid = false;
        oldToken = null;
    }

    /** type is "inapp" or "subs". */
    public static void addProduct(String sku, String type, String title, String description,
                                  long priceMicros, String currency) {
        products.put(sku, new SkuDetails(Map.of("productId", sku, "type", type, "title", title,
                "description", description, "price_amount_micros", priceMicros, "price_currency_code", currency,
                "price", String.format(Locale.US, "%.2f %s", priceMicros / 1e6, currency))));
    }

    public static void setPaid(boolean value) { paid = value; }

    /** The old purchase token of the last launched flow (a subscription change), else null. */
    public static String lastOldPurchaseToken() { return oldToken; }
}
