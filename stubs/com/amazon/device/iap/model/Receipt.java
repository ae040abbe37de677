// Stand-in for the Amazon Appstore SDK, not the real one.
package com.amazon.device.iap.model;

import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;

public final class Receipt {
    private final String receiptId = UUID.randomUUID().toString();
    private final String sku;

    public Receipt(String sku) { this.sku = sku; }

    public String getReceiptId() { return receiptId; }

    public String getSku() { return sku; }

    public JSONObject toJSON() { return new JSONObject(Map.of("receiptId", receiptId, "sku", sku)); }
}
