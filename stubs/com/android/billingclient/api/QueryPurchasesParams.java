// Stand-in for Google Play Billing, not the real library.
package com.android.billingclient.api;

public class QueryPurchasesParams {
    String type;

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder extends QueryPurchasesParams {
        public Builder setProductType(String type) { this.type = type; return this; }

        public QueryPurchasesParams build() { return this; }
    }
}
