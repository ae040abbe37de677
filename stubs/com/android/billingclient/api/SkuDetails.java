// Stand-in for Google Play Billing, not the real library.
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.Map;

public final class SkuDetails {
    private final JSONObject json;

    /**
     * Built from a field map, where the real class is built from a JSON string.
     */
    SkuDetails(Map<String, ?> fields) { json = new JSONObject(fields); }

    public String getOriginalJson() { return json.toString(); }

    public String getSku() { return json.optString("productId"); }

    public String getType() { return json.optString("type"); }

    public String getTitle() { return json.optString("title"); }

    public String getDescription() { return json.optString("description"); }

    public String getPrice() { return json.optString("price"); }

    public long getPriceAmountMicros() { return json.optLong("price_amount_micros"); }

    public String getPriceCurrencyCode() { return json.optString("price_currency_code"); }

    public String getIntroductoryPrice() { return json.optString("introductoryPrice"); }

    public long getIntroductoryPriceAmountMicros() { return json.optLong("introductoryPriceAmountMicros"); }
}
