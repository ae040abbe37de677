// Stand-in for ONE store IAP, not the real SDK.
package com.gaa.sdk.iap;

/** Its own builder. */
public final class AcknowledgeParams {
    PurchaseData data;

    public static AcknowledgeParams newBuilder() { return new AcknowledgeParams(); }
    public AcknowledgeParams setPurchaseData(PurchaseData data) { this.data = data; return this; }
    public AcknowledgeParams build() { return this; }
}
