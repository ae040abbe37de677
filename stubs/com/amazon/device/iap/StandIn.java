// Stand-in for the Amazon Appstore SDK, not the real one.
// Test control of the stand-in store; only test code calls it.
package com.amazon.device.iap;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class StandIn {
    static final Map<String, Product> products = new ConcurrentHashMap<>();
    static final Map<String, Receipt> receipts = new ConcurrentHashMap<>();
    static volatile boolean paid;
    private static final Executor store = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "amazon-iap-stand-in");
        t.setDaemon(true);
        return t;
    });

    // Answers come after a short round trip, as from the store app, so the caller has already
    // stored the RequestId it got back.
    static void later(Runnable r) {
        CompletableFuture.delayedExecutor(100, TimeUnit.MILLISECONDS, store).execute(r);
    }

    public static void reset() {
        products.clear();
        receipts.clear();
        paid = false;
    }

    /** price is the formatted price the store shows, e.g. "$0.99". */
    public static void addProduct(String sku, ProductType type, String title, String description, String price) {
        products.put(sku, new Product(sku, type, title, description, price));
    }

    public static void setPaid(boolean value) { paid = value; }
}
