// Stand-in for Huawei IAP, not the real SDK.
package com.huawei.hms.iap.entity;

public class ConsumeOwnedPurchaseResult {
}
