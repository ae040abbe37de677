package games.my.mrgs.billing.internal.facebook;

import org.json.JSONObject;

/**
 * A purchase as Facebook answers it (paymentID, productID, purchaseToken, signedRequest,
 * isConsumed, developerPayload, priceAmount, priceCurrencyCode).
 */
public final class Purchase {
    private final JSONObject json;

    private Purchase(JSONObject json) {
        this.json = json;
    }

    public static Purchase from(JSONObject json) {
        return new Purchase(json);
    }

    public String getSku() {
        return json.optString("productID");
    }

    public boolean isConsumed() {
        return json.optBoolean("isConsumed");
    }

    public String getPaymentId() {
        return json.optString("paymentID");
    }

    public JSONObject getOriginalPurchase() {
        return json;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getSignedRequest() {
        return json.optString("signedRequest");
    }

    /**
     * Null when the purchase has none.
     */
    public String getDeveloperPayload() {
        return json.optString("developerPayload", null);
    }

    /**
     * The amount as decimal text, or empty.
     */
    public String getPrice() {
        return json.optString("priceAmount");
    }

    public String getCurrency() {
        return json.optString("priceCurrencyCode");
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
