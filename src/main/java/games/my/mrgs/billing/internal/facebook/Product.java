package games.my.mrgs.billing.internal.facebook;

import games.my.mrgs.billing.MRGSBillingEntities;
import games.my.mrgs.billing.MRGSBillingProduct;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A product of the Facebook catalogue. The catalogue names no type, so every product is "cons".
 */
public class Product extends MRGSBillingProduct implements MRGSBillingEntities.MRGSBankProduct {
    /**
     * A MRGSFBProductLoadStatuses value, for a product that did not load.
     */
    public int errorCode;
    public String errorString;

    public Product(String sku) {
        this.sku = sku;
        this.type = "cons";
    }

    /**
     * The products of a catalogue array (productID, title, description, price, priceAmount,
     * priceCurrencyCode); entries that are not objects are skipped.
     */
    public static MRGSBillingEntities.MRGSBankProduct[] parseJsonArray(JSONArray array) {
        List<Product> products = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                Product product = new Product(json.optString("productID"));
                product.title = json.optString("title");
                product.description = json.optString("description");
                product.price = json.optString("price");
                product.priceMicros = String.valueOf(Math.round(json.optDouble("priceAmount", 0) * 1e6));
                product.currency = json.optString("priceCurrencyCode");
                products.add(product);
            }
        }
        return products.toArray(new MRGSBillingEntities.MRGSBankProduct[0]);
    }
}
