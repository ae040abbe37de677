// Stand-in for the IronSource SDK, not the real one: it keeps the listeners, the segment and the meta
// data it is given, and StandIn fires ad events to those listeners.
package com.ironsource.mediationsdk;

import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoManualListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class IronSource {
    static final List<ImpressionDataListener> impressionListeners = new CopyOnWriteArrayList<>();
    static volatile LevelPlayRewardedVideoManualListener listener;
    static volatile IronSourceSegment segment;
    static final Map<String, String> metaData = new ConcurrentHashMap<>();

    private IronSource() {
    }

    public static void addImpressionDataListener(ImpressionDataListener listener) {
        impressionListeners.add(listener);
    }

    public static void setLevelPlayRewardedVideoManualListener(LevelPlayRewardedVideoManualListener listener) {
        IronSource.listener = listener;
    }

    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
    }

    public static void setSegment(IronSourceSegment segment) {
        IronSource.segment = segment;
    }
}
