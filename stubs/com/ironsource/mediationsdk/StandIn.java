// Stand-in for the IronSource SDK, not the real one.
// Control of the stand-in: the segment and meta data it was given, and ad events fired to the registered
// listeners, on the caller's thread. An ad or impression is described by a map of its AdInfo
// fields ("auctionId", "adUnit", "adNetwork", "revenue", ...).
package com.ironsource.mediationsdk;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;

import java.util.Map;

public final class StandIn {
    private StandIn() {
    }

    /**
     * Forgets the listeners and the segment, as a new app process would.
     */
    public static void reset() {
        IronSource.impressionListeners.clear();
        IronSource.listener = null;
        IronSource.segment = null;
        IronSource.metaData.clear();
    }

    /**
     * The meta data value last set under the key, null when none was.
     */
    public static String metaData(String key) {
        return IronSource.metaData.get(key);
    }

    /**
     * The name of the segment last set, null when none was set.
     */
    public static String segmentName() {
        IronSourceSegment segment = IronSource.segment;
        return segment == null ? null : segment.name;
    }

    public static void impression(Map<String, ?> data) {
        for (ImpressionDataListener listener : IronSource.impressionListeners) {
            listener.onImpressionSuccess(new ImpressionData(data));
        }
    }

    public static void loaded(Map<String, ?> ad) {
        IronSource.listener.onAdReady(new AdInfo(ad));
    }

    public static void loadFailed(int errorCode) {
        IronSource.listener.onAdLoadFailed(new IronSourceError(errorCode));
    }

    public static void opened(Map<String, ?> ad) {
        IronSource.listener.onAdOpened(new AdInfo(ad));
    }

    public static void showFailed(int errorCode, Map<String, ?> ad) {
        IronSource.listener.onAdShowFailed(new IronSourceError(errorCode), new AdInfo(ad));
    }

    public static void rewarded(String placement, Map<String, ?> ad) {
        IronSource.listener.onAdRewarded(new Placement(placement), new AdInfo(ad));
    }

    public static void closed(Map<String, ?> ad) {
        IronSource.listener.onAdClosed(new AdInfo(ad));
    }
}
