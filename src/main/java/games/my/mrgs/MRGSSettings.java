package games.my.mrgs;

import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.billing.MRGSSamsungBillingParams;

/**
 * What the game passes to MRGService.start: its app id and secret from the MRGS site, the base URL
 * of the MRGS server, the billing store and the settings of the optional modules.
 */
public final class MRGSSettings {
    final String appId;
    final String appSecret;
    String serverUrl;
    String billing;
    MRGSSamsungBillingParams samsungBillingParams = new MRGSSamsungBillingParams();
    boolean debug;
    MRGSAppsFlyerParams appsFlyerParams;
    boolean ironSource;

    public MRGSSettings(String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public MRGSSettings setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
        return this;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * The store to sell through: "google", "amazon", "huawei", "samsung", "onestore",
     * "facebook-cloud" or "my-games"; null for none.
     */
    public MRGSSettings setBilling(String billing) {
        this.billing = billing;
        return this;
    }

    public String getBilling() {
        return billing;
    }

    /**
     * Settings of the "samsung" store; without them its defaults apply.
     */
    public MRGSSettings setSamsungBillingParams(MRGSSamsungBillingParams samsungBillingParams) {
        this.samsungBillingParams = samsungBillingParams;
        return this;
    }

    public MRGSSamsungBillingParams getSamsungBillingParams() {
        return samsungBillingParams;
    }

    /**
     * With debug on, the SDK's log lines are also kept in its log buffer.
     */
    public MRGSSettings setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * Runs the AppsFlyer bridge (MRGSAppsFlyer) with these params; null for none.
     */
    public MRGSSettings setAppsFlyerParams(MRGSAppsFlyerParams params) {
        appsFlyerParams = params;
        return this;
    }

    public MRGSAppsFlyerParams getAppsFlyerParams() {
        return appsFlyerParams;
    }

    /**
     * With IronSource on, the start makes the IronSource module (MRGSIronSource).
     */
    public MRGSSettings setIronSourceEnabled(boolean ironSource) {
        this.ironSource = ironSource;
        return this;
    }

    public boolean isIronSourceEnabled() {
        return ironSource;
    }
}
