/*
 * Immutable input for BillingClient.queryProducts: the skus to ask for and the app id, gathered by
 * a builder.
 */
package games.my.mrgs.billing.internal.mygames;

import java.util.ArrayList;
import java.util.List;

public final class ProductsParams {
    private final List<String> skus;
    private final String appId;

    private ProductsParams(Builder builder) {
        // The builder's list is copied at build, so later changes to a list passed to setSkus do
        // not reach built params. A null list passed to setSkus makes this constructor throw
        // NullPointerException.
        skus = new ArrayList<>(builder.skus);
        appId = builder.appId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<String> getSkus() {
        return skus;
    }

    public String getAppId() {
        return appId;
    }

    public static final class Builder {
        private List<String> skus = new ArrayList<>();
        private String appId;

        private Builder() {
        }

        public Builder setSkus(List<String> skus) {
            this.skus = skus;
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public ProductsParams build() {
            return new ProductsParams(this);
        }
    }
}
