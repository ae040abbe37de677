package games.my.mrgs.billing;

import games.my.mrgs.MRGSMap;

/**
 * The server's answer to a receipt check. The map is the request as sent ("GET", "POST",
 * "SENDING_PARAMS"). A message that starts with "[SrvAns]" is the server's own refusal; any other
 * failure is the transport's.
 */
public interface OnPurchaseValidationListener {
    void requestSuccess(String answer, String sku, MRGSMap params);

    void requestFail(int code, String message, String sku, MRGSMap params);
}
