// Stand-in for ONE store IAP, not the real SDK.
package com.gaa.sdk.iap;

public final class IapResult {
    private final int code;
    private final String message;

    IapResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getResponseCode() { return code; }
    public String getMessage() { return message; }
    public boolean isSuccess() { return code == PurchaseClient.ResponseCode.RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }
}
