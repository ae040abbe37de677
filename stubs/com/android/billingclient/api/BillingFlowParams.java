// Stand-in for Google Play Billing, not the real library.
package com.android.billingclient.api;

public class BillingFlowParams {
    public interface ProrationMode {
        int IMMEDIATE_WITH_TIME_PRORATION = 1;
    }

    SkuDetails skuDetails;
    String oldToken;

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder extends BillingFlowParams {
        public Builder setSkuDetails(SkuDetails details) { skuDetails = details; return this; }

        // The stand-in keeps no account or profile ids.
        public Builder setObfuscatedAccountId(String id) { return this; }

        public Builder setObfuscatedProfileId(String id) { return this; }

        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams u) { oldToken = u.oldToken; return this; }

        /**
         * Gives back the builder itself, so setters called later still change these params, unlike
         * the real immutable params.
         */
        public BillingFlowParams build() { return this; }
    }

    public static class SubscriptionUpdateParams {
        String oldToken;

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder extends SubscriptionUpdateParams {
            public Builder setOldSkuPurchaseToken(String token) { oldToken = token; return this; }

            // The stand-in always replaces the old subscription at once.
            public Builder setReplaceSkusProrationMode(int mode) { return this; }

            public SubscriptionUpdateParams build() { return this; }
        }
    }
}
