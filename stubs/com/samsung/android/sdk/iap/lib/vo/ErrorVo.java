// Stand-in for the Samsung IAP SDK, not the real one.
package com.samsung.android.sdk.iap.lib.vo;

public final class ErrorVo {
    private final int code;
    private final String text;

    public ErrorVo(int code, String text) {
        this.code = code;
        this.text = text;
    }

    public int getErrorCode() { return code; }

    public String getErrorString() { return text; }

    @Override
    public String toString() { return "ErrorCode: " + code + ", ErrorString: " + text; }
}
