// Stand-in for the Facebook Gaming Services SDK, not the real one.
package com.facebook;

public class FacebookRequestError {
    private final int code;
    private final String message;

    public FacebookRequestError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getErrorCode() { return code; }
    public String getErrorMessage() { return message; }

    @Override
    public String toString() {
        return "{errorCode: " + code + ", errorMessage: " + message + "}";
    }
}
