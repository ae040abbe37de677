// Stand-in for Google Play Billing, not the real library.
package com.android.billingclient.api;

public final class BillingResult {
    private final int code;

    BillingResult(int code) { this.code = code; }

    public int getResponseCode() { return code; }

    public String getDebugMessage() { return ""; }

    @Override
    public String toString() { return "Response Code: " + code; }
}
