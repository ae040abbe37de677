/*
 * Read-only view of one product entry from the MRGS server's MyGames product list. Each getter
 * reads the wrapped JSON on every call, giving an empty string for a missing key, except
 * getMarketUrl.
 */
package games.my.mrgs.billing.internal.mygames;

import org.json.JSONObject;

/**
 * A product of the MyGames shop, as the server lists it, with the shop page that sells it.
 */
public final class Product {
    private final JSONObject json;

    private Product(JSONObject json) {
        this.json = json;
    }

    static Product fromJson(JSONObject json) {
        return new Product(json);
    }

    public String getSku() {
        return json.optString("sku");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getDescription() {
        return json.optString("description");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public String getCurrency() {
        return json.optString("currency");
    }

    public String getMarketUrl() {
        // Null rather than empty when absent, which BillingClient.purchase checks before opening
        // the shop.
        return json.optString("market_url", null);
    }

    public String getOriginalJson() {
        return json.toString();
    }

    @Override
    public String toString() {
        // Prints as "Product" directly followed by the JSON, for example Product{"sku":"gold"}.
        return "Product" + json;
    }
}
