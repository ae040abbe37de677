// Stand-in for Huawei IAP, not the real SDK.
package com.huawei.hms.iap.entity;

import java.util.Locale;

public class ProductInfo {
    private final String productId;
    private final int priceType;
    private final String name;
    private final String desc;
    private final long microsPrice;
    private final String currency;

    public ProductInfo(String productId, int priceType, String name, String desc, long microsPrice, String currency) {
        this.productId = productId;
        this.priceType = priceType;
        this.name = name;
        this.desc = desc;
        this.microsPrice = microsPrice;
        this.currency = currency;
    }

    public String getProductId() { return productId; }
    public int getPriceType() { return priceType; }
    public String getProductName() { return name; }
    public String getProductDesc() { return desc; }
    public String getPrice() { return String.format(Locale.US, "%.2f %s", microsPrice / 1e6, currency); }
    public long getMicrosPrice() { return microsPrice; }
    public String getCurrency() { return currency; }
}
