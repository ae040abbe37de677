// Stand-in for the Amazon Appstore SDK, not the real one.
package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

public final class ProductDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestId requestId;
    private final Map<String, Product> productData;
    private final Set<String> unavailableSkus;

    public ProductDataResponse(RequestId requestId, Map<String, Product> productData, Set<String> unavailableSkus) {
        this.requestId = requestId;
        this.productData = productData;
        this.unavailableSkus = unavailableSkus;
    }

    public RequestId getRequestId() { return requestId; }

    /**
     * Always SUCCESSFUL; the real SDK also reports FAILED or NOT_SUPPORTED.
     */
    public RequestStatus getRequestStatus() { return RequestStatus.SUCCESSFUL; }

    public Map<String, Product> getProductData() { return productData; }

    public Set<String> getUnavailableSkus() { return unavailableSkus; }
}
