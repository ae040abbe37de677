// Stand-in for the Amazon Appstore SDK, not the real one.
package com.amazon.device.iap.model;

/**
 * Unlike the real SDK's Product, this one has no small icon URL.
 */
public final class Product {
    private final String sku;
    private final ProductType type;
    private final String title;
    private final String description;
    private final String price;

    public Product(String sku, ProductType type, String title, String description, String price) {
        this.sku = sku;
        this.type = type;
        this.title = title;
        this.description = description;
        this.price = price;
    }

    public String getSku() { return sku; }

    public ProductType getProductType() { return type; }

    public String getTitle() { return title; }

    public String getDescription() { return description; }

    public String getPrice() { return price; }
}
