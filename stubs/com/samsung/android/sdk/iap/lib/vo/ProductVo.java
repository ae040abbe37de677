// Stand-in for the Samsung IAP SDK, not the real one.
package com.samsung.android.sdk.iap.lib.vo;

import java.util.Locale;

public final class ProductVo {
    private final String itemId;
    private final String type;
    private final String name;
    private final String description;
    private final double price;
    private final String currency;

    /** type is "item" or "subscription". */
    public ProductVo(String itemId, String type, String name, String description, double price, String currency) {
        this.itemId = itemId;
        this.type = type;
        this.name = name;
        this.description = description;
        this.price = price;
        this.currency = currency;
    }

    public String getItemId() { return itemId; }

    public String getType() { return type; }

    public String getItemName() { return name; }

    public String getItemDesc() { return description; }

    public Double getItemPrice() { return price; }

    public String getCurrencyCode() { return currency; }

    /**
     * Formats price here as two decimals and currency code; the SDK returns the store's own price
     * text.
     */
    public String getItemPriceString() { return String.format(Locale.US, "%.2f %s", price, currency); }
}
