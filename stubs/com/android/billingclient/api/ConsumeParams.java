// Stand-in for Google Play Billing, not the real library.
package com.android.billingclient.api;

public class ConsumeParams {
    String token;

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder extends ConsumeParams {
        public Builder setPurchaseToken(String token) { this.token = token; return this; }

        public ConsumeParams build() { return this; }
    }
}
