// Stand-in for the Amazon Appstore SDK, not the real one.
package com.amazon.device.drm.model;

public final class LicenseResponse {
    public enum RequestStatus { LICENSED, NOT_LICENSED }

    private final RequestStatus status;

    public LicenseResponse(RequestStatus status) { this.status = status; }

    public RequestStatus getRequestStatus() { return status; }
}
