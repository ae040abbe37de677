// Stand-in for the Amazon Appstore SDK, not the real one.
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {
    private final String id = UUID.randomUUID().toString();

    @Override
    public boolean equals(Object o) { return o instanceof RequestId && id.equals(((RequestId) o).id); }

    @Override
    public int hashCode() { return id.hashCode(); }

    @Override
    public String toString() { return id; }
}
