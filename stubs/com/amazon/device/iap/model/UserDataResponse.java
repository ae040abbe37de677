// Stand-in for the Amazon Appstore SDK, not the real one.
package com.amazon.device.iap.model;

public final class UserDataResponse {
}
