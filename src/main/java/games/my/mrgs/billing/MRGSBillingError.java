package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;

/**
 * Billing errors. Codes: 0 store or cancel, 1 local or store failure, 2 unknown user, 3 bad
 * request or unknown sku; a store's own codes pass through its factory unchanged.
 */
public final class MRGSBillingError {
    private MRGSBillingError() {
    }

    @SuppressWarnings("MethodNameSameAsClassName")
    public static MRGSError MRGSBillingError(int code, String text) {
        return new MRGSError(code, text);
    }

    public static MRGSError unknownUser() {
        return new MRGSError(2, "[MRGS] BuyItem: Current user is unknown! Payment is not available!");
    }

    public static MRGSError GoogleBillingError(int code, String text) {
        return new MRGSError(code, text);
    }

    public static MRGSError HuaweiError(int code, String text) {
        return new MRGSError(code, text);
    }

    public static MRGSError SamsungError(int code, String text) {
        return new MRGSError(code, text);
    }

    public static MRGSError OneStoreError(int code, String text) {
        return new MRGSError(code, text);
    }

    public static MRGSError facebookError(int code, String text) {
        return new MRGSError(code, text);
    }

    public static MRGSError MyGamesBillingError(int code, String text) {
        return new MRGSError(code, text);
    }
}
