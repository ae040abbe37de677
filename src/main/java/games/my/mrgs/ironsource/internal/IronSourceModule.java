/*
 * Wires IronSource into MRGS in a set order: start reads the stored config, switches ISErrorLogger
 * from it, builds IronSourceImpl with it, and registers one instance of this class as the
 * rewarded-video manual listener. Only then is the remote config requested; its answer replaces
 * the config in impl and the logger on the main thread and is written back for the next start.
 * Each callback turns AdInfo into MRGSAdInfo; loads go to impl, every other event to
 * ISErrorLogger.
 */
package games.my.mrgs.ironsource.internal;

import android.content.Context;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoManualListener;

import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.config.IronSourceConfig;
import games.my.mrgs.utils.MRGSThreadUtil;

/**
 * The IronSource module as the start makes it: IronSourceImpl with the remote config kept from the
 * last run, the one listener that passes IronSource's ad callbacks on to it and to ISErrorLogger,
 * and a remote config request whose answer is applied (on the main thread) and kept.
 */
public final class IronSourceModule implements LevelPlayRewardedVideoManualListener {
    private final IronSourceImpl impl;

    private IronSourceModule(IronSourceImpl impl) {
        this.impl = impl;
    }

    /**
     * Until the remote config answers, impl and the logger work from the kept config, which is
     * null on a first run or when the stored text is unreadable.
     */
    public static void start(Context context) {
        Storage storage = new Storage(context);
        IronSourceConfig kept = storage.readConfig();
        // With no kept config, error logging starts off.
        ISErrorLogger.INSTANCE.setEnabled(kept != null && kept.isErrorLoggingEnabled());
        IronSourceImpl impl = new IronSourceImpl(context, kept);
        IronSource.setLevelPlayRewardedVideoManualListener(new IronSourceModule(impl));
        // Posting to the UI thread puts these updates on the main thread whatever thread the
        // answer arrives on.
        MRGSTransferManager.requestRemoteConfig(json -> MRGSThreadUtil.runOnUiThread(() -> {
            IronSourceConfig config = new IronSourceConfig(json);
            impl.setConfig(config);
            ISErrorLogger.INSTANCE.setEnabled(config.isErrorLoggingEnabled());
            // The whole remote config is stored, not just its ironSource part; readConfig picks
            // that part out again on the next start.
            storage.writeConfig(json);
        }));
    }

    @Override
    public void onAdReady(AdInfo info) {
        // MRGSAdInfo.of gives null when IronSource passes no AdInfo, so impl can receive null.
        impl.onAdLoaded(MRGSAdInfo.of(info));
    }

    @Override
    public void onAdLoadFailed(IronSourceError error) {
        // Only the error code is passed on.
        ISErrorLogger.INSTANCE.onAdLoadFailed(error.getErrorCode());
    }

    @Override
    public void onAdOpened(AdInfo info) {
        ISErrorLogger.INSTANCE.onAdOpened(MRGSAdInfo.of(info));
    }

    @Override
    public void onAdShowFailed(IronSourceError error, AdInfo info) {
        ISErrorLogger.INSTANCE.onAdShowFailed(error.getErrorCode(), MRGSAdInfo.of(info));
    }

    @Override
    public void onAdRewarded(Placement placement, AdInfo info) {
        ISErrorLogger.INSTANCE.onAdRewarded(placement.getPlacementName(), MRGSAdInfo.of(info));
    }

    @Override
    public void onAdClosed(AdInfo info) {
        ISErrorLogger.INSTANCE.onAdClosed(MRGSAdInfo.of(info));
    }
}
