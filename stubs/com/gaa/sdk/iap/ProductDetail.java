// Stand-in for ONE store IAP, not the real SDK.
package com.gaa.sdk.iap;

import java.util.Locale;

public final class ProductDetail {
    private final String productId;
    private final String type;
    private final String title;
    private final long micros;
    private final String currency;

    ProductDetail(String productId, String type, String title, long micros, String currency) {
        this.productId = productId;
        this.type = type;
        this.title = title;
        this.micros = micros;
        this.currency = currency;
    }

    public String getProductId() { return productId; }
    public String getType() { return type; }
    public String getTitle() { return title; }
    public String getPrice() { return String.format(Locale.US, "%.2f %s", micros / 1e6, currency); }
    public String getPriceAmountMicros() { return String.valueOf(micros); }
    public String getPriceCurrencyCode() { return currency; }
}
