// Stand-in for the Amazon Appstore SDK, not the real one.
package com.amazon.device.iap.model;

public final class UserData {
    private final String userId;

    public UserData(String userId) { this.userId = userId; }

    public String getUserId() { return userId; }
}
