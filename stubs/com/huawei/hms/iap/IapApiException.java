// Stand-in for Huawei IAP, not the real SDK.
package com.huawei.hms.iap;

import com.huawei.hms.support.api.client.Status;

/**
 * Extends Exception directly, unlike Huawei's class, which extends ApiException.
 */
public class IapApiException extends Exception {
    private final Status status;

    IapApiException(int code, String message) {
        super(code + ": " + message);
        status = new Status(code, message, null);
    }

    public Status getStatus() { return status; }
    public int getStatusCode() { return status.getStatusCode(); }
}
