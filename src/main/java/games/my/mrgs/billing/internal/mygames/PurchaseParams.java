/*
 * Immutable value object holding everything needed to start one purchase, filled in through a
 * fluent Builder. build() is the only way to reach the private constructor, so every instance has
 * passed its checks: a non-null product, non-empty appId and userId, and a developer payload of at
 * most 255 bytes. All other fields are optional and may be null or empty. The constructor copies
 * each builder field once, so setter calls made after build() do not change instances already
 * built.
 */
package games.my.mrgs.billing.internal.mygames;

public final class PurchaseParams {

    private final Product product;
    private final String appId;
    private final String userId;
    private final String developerPayload;
    private final String myGamesAuthToken;
    private final String deviceId;
    private final String country;
    private final String language;
    private final String appVersionName;
    private final String appVersionCode;
    private final String storeTitle;
    private final String appsFlyerId;

    /**
     * Private and reached only from Builder.build(), after validation has passed.
     */
    private PurchaseParams(Builder builder) {
        product = builder.product;
        appId = builder.appId;
        userId = builder.userId;
        developerPayload = builder.developerPayload;
        myGamesAuthToken = builder.myGamesAuthToken;
        deviceId = builder.deviceId;
        country = builder.country;
        language = builder.language;
        appVersionName = builder.appVersionName;
        appVersionCode = builder.appVersionCode;
        storeTitle = builder.storeTitle;
        appsFlyerId = builder.appsFlyerId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getAppId() {
        return appId;
    }

    public String getAppVersionCode() {
        return appVersionCode;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public String getAppsFlyerId() {
        return appsFlyerId;
    }

    public String getCountry() {
        return country;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getLanguage() {
        return language;
    }

    public String getMyGamesAuthToken() {
        return myGamesAuthToken;
    }

    public Product getProduct() {
        return product;
    }

    public String getStoreTitle() {
        return storeTitle;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Setters store values as given, including null, and validate nothing; all checks wait for
     * build(). One builder may call build() several times, and each call yields a separate
     * instance from the current values.
     */
    public static class Builder {
        private Product product;
        private String appId;
        private String appVersionCode;
        private String appVersionName;
        private String appsFlyerId;
        private String country;
        private String developerPayload;
        private String deviceId;
        private String language;
        private String myGamesAuthToken;
        private String storeTitle;
        private String userId;

        private Builder() {
        }

        public PurchaseParams build() {
            // Product is the only object field. The instance keeps this same reference rather than
            // a copy.
            if (product == null) {
                throw new IllegalArgumentException("Product cannot be null.");
            }
            // Only null and "" are rejected. A blank value such as " " has length 1 and passes.
            if (appId == null || appId.length() == 0) {
                throw new IllegalArgumentException("Application id cannot be null or empty");
            }
            if (userId == null || userId.length() == 0) {
                throw new IllegalArgumentException("UserId cannot be null or empty.");
            }
            // The limit is counted in bytes of the default charset, not in characters. On Android
            // that charset is UTF-8, so 255 ASCII characters pass while 128 two-byte characters
            // give 256 bytes and fail. This check throws IllegalStateException, whereas the checks
            // above throw IllegalArgumentException.
            if (developerPayload != null && developerPayload.getBytes().length > 255) {
                throw new IllegalStateException("developerPayload length exceeded (MAX 255).");
            }
            return new PurchaseParams(this);
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setAppVersionCode(String appVersionCode) {
            this.appVersionCode = appVersionCode;
            return this;
        }

        public Builder setAppVersionName(String appVersionName) {
            this.appVersionName = appVersionName;
            return this;
        }

        public Builder setAppsFlyerId(String appsFlyerId) {
            this.appsFlyerId = appsFlyerId;
            return this;
        }

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setLanguage(String language) {
            this.language = language;
            return this;
        }

        /**
         * Stores the value read by getMyGamesAuthToken; the setter name differs from the field
         * name.
         */
        public Builder setMyGameAuthToken(String myGamesAuthToken) {
            this.myGamesAuthToken = myGamesAuthToken;
            return this;
        }

        public Builder setProduct(Product product) {
            this.product = product;
            return this;
        }

        public Builder setStoreTitle(String storeTitle) {
            this.storeTitle = storeTitle;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }
    }
}
