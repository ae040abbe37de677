// Stand-in for the Amazon Appstore SDK, not the real one.
package com.amazon.device.iap.model;

import java.util.List;

public final class PurchaseUpdatesResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final List<Receipt> receipts;
    private final UserData userData;

    public PurchaseUpdatesResponse(List<Receipt> receipts, UserData userData) {
        this.receipts = receipts;
        this.userData = userData;
    }

    /**
     * Always SUCCESSFUL; unlike the real one, no request id or hasMore.
     */
    public RequestStatus getRequestStatus() { return RequestStatus.SUCCESSFUL; }

    public List<Receipt> getReceipts() { return receipts; }

    public UserData getUserData() { return userData; }
}
