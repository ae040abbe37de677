/*
 * Connects IronSource ad events to MRGS tracking and IronSource user segments. The constructor
 * registers an impression listener. It also reapplies the segment from the last stored rewarded ad
 * without storing it again. Each impression with revenue is tracked as ad revenue in USD and
 * reported as an ad open. onAdLoaded tracks a loaded-revenue event and then updates the segment,
 * storing rewarded ads. setConfig can replace the config at any time, and segment updates are
 * skipped while it is null or disabled.
 */
package games.my.mrgs.ironsource.internal;

import android.content.Context;

import androidx.annotation.Nullable;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceSegment;
import com.ironsource.mediationsdk.impressionData.ImpressionData;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.config.IronSourceConfig;
import games.my.mrgs.ironsource.MRGSIronSource;
import games.my.mrgs.tracker.Tracker;

import java.util.List;
import java.util.Map;

final class IronSourceImpl extends MRGSIronSource {

    public final Storage storage;
    private IronSourceConfig config;

    IronSourceImpl(Context context, IronSourceConfig config) {
        this.storage = new Storage(context);
        this.config = config;

        // Every instance registers its own listener with the static IronSource API.
        IronSource.addImpressionDataListener(this::onImpressionSuccess);

        final MRGSAdInfo rewardedInfo = storage.readRewardedAd();
        if (rewardedInfo != null) {
            // Passes false because this info was just read from storage and does not need writing
            // back.
            updateSegment(rewardedInfo, false);
        }
    }

    private void onImpressionSuccess(@Nullable ImpressionData data) {
        if (data == null) {
            MRGSLog.d("MRGSIronSource#onImpressionSuccess skipped, cause data is null.");
            return;
        }

        // getRevenue returns a boxed value that may be null. Checking it here keeps the unboxing
        // below from throwing.
        if (data.getRevenue() == null) {
            MRGSLog.d("MRGSIronSource#onImpressionSuccess skipped, cause Impression data doesn't have revenue.");
            return;
        }

        final String network = data.getAdNetwork();
        final double revenue = data.getRevenue();
        final Map<String, String> params = IronSourceUtils.toMap(data);

        Tracker.getInstance().trackAdRevenue(network, "IronSource", "USD", revenue, params);
        ((MRGServiceImpl) MRGService.getInstance())
                .onAdOpen(data.getAdUnit());
    }

    void setConfig(IronSourceConfig config) {
        this.config = config;
    }

    void onAdLoaded(MRGSAdInfo info) {
        // The event is tracked before the segment update. trackLoadedAd catches its own failures,
        // so the segment is still updated.
        trackLoadedAd(info);
        updateSegment(info, true);
    }

    private void updateSegment(MRGSAdInfo info, boolean store) {

        if (config == null || !config.isSegmentEnabled()) {
            MRGSLog.d("MRGSIronSource, update segment skipped, cause: disabled by remote config.");
            return;
        }

        if (!IronSourceUtils.isRewardedVideo(info)) {
            MRGSLog.d("MRGSIronSource, update segment skipped, cause: is not rewarded video.");
            return;
        }

        // Only rewarded ads that pass both checks are stored, so the constructor can restore the
        // last one.
        if (store) {
            storage.writeRewardedAd(info);
        }

        final double revenue = info.getRevenue();
        final List<IronSourceConfig.Segment> segmentList = config.getSegments();

        final IronSourceSegment segment = new IronSourceSegment();
        // With configured segments, the segment name comes from findSuitableSegment, or is
        // "UNDEFINED" when none matches. With no segments, the raw revenue is sent as a custom
        // value instead, for example revenue 0.0125 becomes playerecpm "0.0125".
        if (!segmentList.isEmpty()) {
            final IronSourceConfig.Segment matchingSegment =
                    IronSourceUtils.findSuitableSegment(revenue, segmentList);
            segment.setSegmentName(matchingSegment != null
                    ? matchingSegment.name : "UNDEFINED");
        } else {
            segment.setCustom("playerecpm", String.valueOf(revenue));
        }

        IronSource.setSegment(segment);
    }

    private void trackLoadedAd(MRGSAdInfo info) {
        // Any Throwable from tracking is logged and swallowed, so a tracking failure never reaches
        // onAdLoaded's caller.
        try {
            final String adNetwork = info.getAdNetwork();
            final double revenue = info.getRevenue();
            final String currency = "USD";
            final Map<String, String> param = IronSourceUtils.toMap(info);

            Tracker.getInstance().trackAdEvent(
                    "mrgs_ad_loaded_revenue_event",
                    adNetwork,
                    "IronSource",
                    currency,
                    revenue,
                    param
            );

            ((MRGServiceImpl) MRGService.getInstance())
                    .onAdLoaded(revenue, currency, info.getAdUnit());

        } catch (Throwable e) {
            MRGSLog.error("MRGSIronSource#onAdLoad failed, cause: " + e);
        }
    }
}
