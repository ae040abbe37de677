// Stand-in for the Samsung IAP SDK, not the real one.
// Test control of the stand-in store; only test code calls its public members.
package com.samsung.android.sdk.iap.lib;

import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StandIn {
    private static final Map<String, ProductVo> products = new ConcurrentHashMap<>();
    private static final Map<String, OwnedProductVo> owned = new ConcurrentHashMap<>();
    private static volatile boolean paid;
    private static volatile int productsFailure;

    public static void reset() {
        products.clear();
        owned.clear();
        paid = false;
        productsFailure = 0;
    }

    /** type is "item" (sold as consumable) or "subscription". */
    public static void addProduct(String itemId, String type, String name, String description,
                                  double price, String currency) {
        products.put(itemId, new ProductVo(itemId, type, name, description, price, currency));
    }

    public static void setPaid(boolean value) { paid = value; }

    /** The next products call fails with this error code (not 0). */
    public static void failNextProducts(int errorCode) { productsFailure = errorCode; }

    // Read by the stand-in's IapHelper (another package); tests may read what the store holds.
    public static Map<String, ProductVo> products() { return products; }

    public static Map<String, OwnedProductVo> owned() { return owned; }

    public static boolean paid() { return paid; }

    public static int takeProductsFailure() {
        int code = productsFailure;
        productsFailure = 0;
        return code;
    }
}
