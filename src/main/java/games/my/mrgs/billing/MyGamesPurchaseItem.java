/*
 * Wraps a MyGames shop Product as a billing product, copying sku, title, description, price and
 * currency once, when it is built; priceMicros and type are not set here and stay null.
 */
package games.my.mrgs.billing;

import games.my.mrgs.billing.internal.mygames.Product;

/**
 * A MyGames shop product, keeping the shop's own record.
 */
public class MyGamesPurchaseItem extends MRGSBillingProduct {
    private final Product product;

    private MyGamesPurchaseItem(Product product) {
        this.product = product;
        sku = product.getSku();
        title = product.getTitle();
        description = product.getDescription();
        price = product.getPrice();
        currency = product.getCurrency();
    }

    public static MyGamesPurchaseItem from(Product product) {
        return new MyGamesPurchaseItem(product);
    }

    public Product getProduct() {
        return product;
    }
}
