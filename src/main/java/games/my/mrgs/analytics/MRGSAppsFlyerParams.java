package games.my.mrgs.analytics;

/**
 * What the game passes to the start (MRGSSettings.setAppsFlyerParams) to run the AppsFlyer bridge:
 * the app's AppsFlyer dev key and options, all off by default.
 */
public final class MRGSAppsFlyerParams {
    private final String devKey;
    private String appInviteOneLink;
    private boolean debuggable;
    private boolean useDeviceIdAsUserId;
    private boolean waitForCustomerUserId;
    private boolean unifiedDeepLinking;
    private boolean forwardMetrics;
    private boolean forwardPayments;

    public MRGSAppsFlyerParams(String devKey) {
        this.devKey = devKey;
    }

    public String getDevKey() {
        return devKey;
    }

    public MRGSAppsFlyerParams setAppInviteOneLink(String oneLinkId) {
        appInviteOneLink = oneLinkId;
        return this;
    }

    public String getAppInviteOneLink() {
        return appInviteOneLink;
    }

    public MRGSAppsFlyerParams setDebuggable(boolean value) {
        debuggable = value;
        return this;
    }

    public boolean isDebuggable() {
        return debuggable;
    }

    /**
     * The customer user id is the MRGS device id instead of the current user.
     */
    public MRGSAppsFlyerParams setUseDeviceIdAsUserId(boolean value) {
        useDeviceIdAsUserId = value;
        return this;
    }

    public boolean shouldUseDeviceIdAsUserId() {
        return useDeviceIdAsUserId;
    }

    /**
     * With no user at the start, AppsFlyer holds the launch until setCustomerUserId.
     */
    public MRGSAppsFlyerParams setWaitForCustomerUserIdEnabled(boolean value) {
        waitForCustomerUserId = value;
        return this;
    }

    public boolean getWaitForCustomerUserIdEnabled() {
        return waitForCustomerUserId;
    }

    public MRGSAppsFlyerParams setUnifiedDeepLinkingEnabled(boolean value) {
        unifiedDeepLinking = value;
        return this;
    }

    public boolean isUnifiedDeepLinkingEnabled() {
        return unifiedDeepLinking;
    }

    public MRGSAppsFlyerParams setForwardMetricsEnabled(boolean value) {
        forwardMetrics = value;
        return this;
    }

    public boolean isForwardMetricsEnabled() {
        return forwardMetrics;
    }

    /**
     * Store purchases are sent to AppsFlyer (af_purchase, af_subscribe, af_start_trial).
     */
    public MRGSAppsFlyerParams setForwardPaymentsEnabled(boolean value) {
        forwardPayments = value;
        return this;
    }

    public boolean isForwardPaymentsEnabled() {
        return forwardPayments;
    }
}
