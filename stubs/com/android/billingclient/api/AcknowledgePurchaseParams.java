// Stand-in for Google Play Billing, not the real library.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    String token;

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder extends AcknowledgePurchaseParams {
        public Builder setPurchaseToken(String token) { this.token = token; return this; }

        public AcknowledgePurchaseParams build() { return this; }
    }
}
