/*
 * Helpers for IronSource reporting: toMap turns an impression or an ad snapshot into text
 * parameters with blank ones dropped, isRewardedVideo tests the ad unit, and findSuitableSegment
 * picks the remote-config segment whose revenue range holds a value.
 */
package games.my.mrgs.ironsource.internal;

import androidx.annotation.Nullable;

import com.ironsource.mediationsdk.impressionData.ImpressionData;

import games.my.mrgs.internal.config.IronSourceConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class IronSourceUtils {
    private IronSourceUtils() {
    }

    /**
     * Impression parameters; e.g. a null country is left out of the map.
     */
    static Map<String, String> toMap(ImpressionData data) {
        return map("auctionId", data.getAuctionId(), "adUnit", data.getAdUnit(), "placement", data.getPlacement(),
                "country", data.getCountry(), "precision", data.getPrecision());
    }

    static Map<String, String> toMap(MRGSAdInfo info) {
        return map("auctionId", info.getAuctionId(), "adUnit", info.getAdUnit(), "instanceName", info.getInstanceName(),
                "country", info.getCountry(), "precision", info.getPrecision(), "segmentName", info.getSegmentName());
    }

    /**
     * Keys and values taken in pairs; a pair with a null or empty value is left out.
     */
    private static Map<String, String> map(String... pairs) {
        Map<String, String> map = new HashMap<>();
        // pairs must have even length; an odd count throws ArrayIndexOutOfBoundsException on the
        // last key. E.g. map("a", "1", "b", "") gives {a=1}.
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null && !pairs[i + 1].isEmpty()) {
                map.put(pairs[i], pairs[i + 1]);
            }
        }
        return map;
    }

    static boolean isRewardedVideo(MRGSAdInfo info) {
        // The empty text MRGSAdInfo gives for a missing ad unit does not match.
        return "rewarded_video".equals(info.getAdUnit());
    }

    /**
     * The first segment whose range holds the revenue, or null.
     */
    @Nullable
    static IronSourceConfig.Segment findSuitableSegment(double revenue, List<IronSourceConfig.Segment> segments) {
        // Segments are tried in list order, so with overlapping ranges the earlier wins; e.g.
        // revenue 5 with [0,10) then [5,20) picks the first, and revenue exactly 10 skips the
        // first and gets the second.
        for (IronSourceConfig.Segment segment : segments) {
            if (revenue >= segment.min && revenue < segment.max) {
                return segment;
            }
        }
        return null;
    }
}
