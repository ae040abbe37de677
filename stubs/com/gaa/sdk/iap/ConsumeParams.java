// Stand-in for ONE store IAP, not the real SDK.
package com.gaa.sdk.iap;

/** Its own builder. */
public final class ConsumeParams {
    PurchaseData data;

    public static ConsumeParams newBuilder() { return new ConsumeParams(); }
    public ConsumeParams setPurchaseData(PurchaseData data) { this.data = data; return this; }
    public ConsumeParams build() { return this; }
}
