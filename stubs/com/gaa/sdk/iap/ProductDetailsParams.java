// Stand-in for ONE store IAP, not the real SDK.
package com.gaa.sdk.iap;

import java.util.List;

/** Its own builder. */
public final class ProductDetailsParams {
    List<String> ids;
    String type;

    public static ProductDetailsParams newBuilder() { return new ProductDetailsParams(); }
    public ProductDetailsParams setProductIdList(List<String> ids) { this.ids = ids; return this; }
    public ProductDetailsParams setProductType(String type) { this.type = type; return this; }
    public ProductDetailsParams build() { return this; }
}
