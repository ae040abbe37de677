// Stand-in for Huawei IAP, not the real SDK.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Status;

/** The stand-in's environment is always ready; it has no carrier. */
public class IsEnvReadyResult {
    public int getReturnCode() { return 0; }
    public Status getStatus() { return new Status(0, "success", null); }
    public String getCarrierId() { return null; }
}
