/*
 * Builds the parameter map for a cross-promo campaign check request. The private constructor puts
 * in the fixed action and POST capability flags, and it sends the request's sending parameters
 * once with no retry. Builder collects the optional settings. Each call to build() creates a fresh
 * request, adds only the fields that were actually set, and returns the result of request.build().
 * A Builder can therefore be reused without earlier builds sharing state.
 */
package games.my.mrgs.advertising.internal.requests;

import android.os.Build;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.advertising.internal.history.WatchHistory;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.utils.MRGSStringUtils;

public class AdvertisingCheckRequest extends MRGSRequest {

    public static final String ACTION = "iuas_check_campaign";

    public static final String ADVERTISING_TYPE = "cross_promo";

    public static final String ADVERTISING_ID = "advertisingid";

    private static final String USER_AGENT_SUPPORTED = "userAgentSupported";
    private static final String FULL_URL_SUPPORTED = "full_url_supported";
    private static final String MD5_HEADER = "md5_header";
    private static final String ONLY_VIDEO = "forcevideo";
    private static final String WATCH_HISTORY = "watch_history";
    private static final String HTML5_SUPPORTED = "html5Supported";
    private static final String USER_AGENT = "userAgent";
    private static final String AD_UNIT = "isrcAdUnit";
    private static final String INSTANCE_ID = "isrcInstanceId";
    private static final String PORTRAIT_ORIENTATION = "isPortrait";

    /**
     * Reached only through Builder.build(), so every request starts with the same action, POST
     * capability flags and sending parameters.
     */
    private AdvertisingCheckRequest() {

        mGet.put("action", ACTION);
        mPost.put(USER_AGENT_SUPPORTED, 1);
        mPost.put(FULL_URL_SUPPORTED, 1);
        mPost.put(MD5_HEADER, 1);

        // These keys go into the sending parameters rather than the GET or POST data. They mark
        // the request as cross_promo and ask that it be sent now and not resent.
        mSendingParams.put(ADVERTISING_TYPE, 1);
        mSendingParams.put("DONT_RESEND", true);
        mSendingParams.put("SEND_NOW", true);
    }

    public static class Builder {

        private int advertId;
        private boolean onlyVideo;
        private boolean html5supported;
        private String userAgent;
        private WatchHistory watchHistory;
        private String adUnit;
        private String instanceId;
        private Boolean isPortrait;

        /**
         * The defaults decide what build() leaves out. An advertId of -1 and an empty userAgent
         * are skipped. Playable ads start enabled, and portrait starts as false.
         */
        public Builder() {
            advertId = -1;
            html5supported = true;
            userAgent = "";
            adUnit = null;
            instanceId = null;
            isPortrait = false;
        }

        public Builder checkOnlyVideo(boolean checkVideoOnly) {
            this.onlyVideo = checkVideoOnly;
            return this;
        }

        public Builder enablePlayableAds(boolean enable) {
            this.html5supported = enable;
            return this;
        }

        public Builder addAdvertisingId(int id) {
            this.advertId = id;
            return this;
        }

        public Builder setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Builder setWatchHistory(WatchHistory history) {
            this.watchHistory = history;
            return this;
        }

        public Builder setAdUnit(String adUnit) {
            this.adUnit = adUnit;
            return this;
        }

        public Builder setInstanceId(String instanceId) {
            this.instanceId = instanceId;
            return this;
        }

        public Builder setPortraitOrientation(boolean isPortrait) {
            this.isPortrait = isPortrait;
            return this;
        }

        /**
         * Each field is added only when it is set, so the server sees just the options the caller
         * configured on top of the constructor's fixed flags.
         */
        public MRGSMap build() {
            AdvertisingCheckRequest request = new AdvertisingCheckRequest();

            // The HTML5 flag is sent while playable ads are enabled, only on API 21 (Lollipop) or
            // higher.
            if (onlyVideo) {
                request.mPost.put(ONLY_VIDEO, 1);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && html5supported) {
                request.mPost.put(HTML5_SUPPORTED, 1);
            }

            // Any id of zero or more is sent, including 0, so only the default -1 or another
            // negative id is omitted. The id goes to the sending parameters, not to POST.
            if (advertId >= 0) {
                request.mSendingParams.put(ADVERTISING_ID, advertId);
            }

            if (watchHistory != null) {
                // The history is nested as its own MRGSMap, not flattened into the POST fields.
                request.mPost.put(WATCH_HISTORY, watchHistory.toMRGSMap());
            }

            if (!MRGSStringUtils.isEmpty(userAgent)) {
                request.mPost.put(USER_AGENT, userAgent);
            }

            if (MRGSStringUtils.isNotEmpty(adUnit)) {
                request.mPost.put(AD_UNIT, adUnit);
            }

            if (MRGSStringUtils.isNotEmpty(instanceId)) {
                request.mPost.put(INSTANCE_ID, instanceId);
            }

            if (isPortrait != null) {
                // Maps true to 1 and false to 0. Unless setPortraitOrientation(true) is called,
                // the default false sends isPortrait=0.
                request.mPost.put(PORTRAIT_ORIENTATION, isPortrait ? 1 : 0);
            }

            // Returns the map produced by the request, not the request object.
            return request.build();
        }
    }
}
