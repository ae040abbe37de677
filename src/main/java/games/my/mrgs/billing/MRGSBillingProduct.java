package games.my.mrgs.billing;

/**
 * A store product as the game sees it, with the purchase fields the backends fill. type is "cons",
 * "noncons" or "subs"; priceMicros is the price in millionths as decimal text.
 */
public class MRGSBillingProduct {
    public String sku;
    public String type;
    public String title;
    public String description;
    public String price;
    public String priceMicros;
    public String currency;
    public String transactionId;
    public String transactionReceipt;
    public String rawPurchaseInfo;
    public String purchaseToken;
    public String developerPayload;

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceMicros() {
        return priceMicros;
    }

    public String getCurrency() {
        return currency;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{sku=" + sku + ", type=" + type + ", title=" + title
                + ", price=" + price + ", transactionId=" + transactionId + "}";
    }
}
