// Stand-in for Google Play Billing, not the real library.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    List<String> skus;
    String type;

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder extends SkuDetailsParams {
        public Builder setSkusList(List<String> skus) { this.skus = skus; return this; }

        public Builder setType(String type) { this.type = type; return this; }

        /**
         * Returns the builder itself, unlike the library's new copy.
         */
        public SkuDetailsParams build() { return this; }
    }
}
