// Stand-in for ONE store IAP, not the real SDK.
package com.gaa.sdk.auth;

public final class SignInResult {
    private final int code;

    SignInResult(int code) {
        this.code = code;
    }

    public int getCode() { return code; }
    public boolean isSuccessful() { return code == 0; }
}
