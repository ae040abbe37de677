// Stand-in for the Amazon Appstore SDK, not the real one.
package com.amazon.device.drm.model;

public enum AppstoreSDKModes { PRODUCTION, SANDBOX }
