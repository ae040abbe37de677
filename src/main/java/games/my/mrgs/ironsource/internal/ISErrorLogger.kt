/*
 * Reports IronSource ad problems as mrgs_iron_source_error tracker events, but only while
 * isEnabled is set. Opening an ad stores an ActiveAd under its auction id and posts a one-minute
 * timer. A close cancels that timer and drops the entry, and a rewarded video closed without
 * onAdRewarded is reported. A timer that fires first reports the ad as still open, and onAppStop
 * reports every tracked ad. logError adds ad details and elapsed seconds to each report.
 */
package games.my.mrgs.ironsource.internal

import android.os.Handler
import android.os.Looper

import games.my.mrgs.MRGSLog
import games.my.mrgs.tracker.MRGSTracker

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import org.json.JSONObject

private const val EVENT_NAME_ERROR = "mrgs_iron_source_error"
private const val EVENT_PARAM_ERROR_TYPE = "error_type"
private const val EVENT_PARAM_ERROR_CODE = "error_code"
private const val EVENT_PARAM_REVENUE_CURRENCY = "eventRevenueCurrency"
private const val EVENT_PARAM_REVENUE = "eventRevenue"
private const val EVENT_PARAM_AD_UNIT = "adUnit"
private const val EVENT_PARAM_AD_UNIT_NAME = "adUnitName"
private const val EVENT_PARAM_AD_TYPE = "adType"
private const val EVENT_PARAM_MEDIATION_NETWORK = "mediationNetwork"
private const val EVENT_PARAM_MONETIZATION_NETWORK = "monetizationNetwork"
private const val EVENT_PARAM_AUCTION_ID = "auctionId"
private const val EVENT_PARAM_CUSTOM_PARAMS = "customParams"
private const val EVENT_PARAM_COUNTRY = "country"
private const val EVENT_PARAM_ECPM_PAYLOAD = "ecpm_payload"
private const val EVENT_PARAM_SEGMENT_NAME = "segment_name"
private const val EVENT_PARAM_LIFETIME_REVENUE = "lifetime_revenue"
private const val EVENT_PARAM_AB = "ab"
private const val EVENT_PARAM_PRECISION = "precision"
private const val EVENT_PARAM_DURATION = "duration"
private const val EVENT_PARAM_CONVERSION_VALUE = "conversion_value"

private const val TAG = "MRGSISErrorLogger"
/**
 * Milliseconds before an opened ad with no close is reported; 60000 ms is the minute behind the
 * minute_passed type.
 */
private const val TIME_INTERVAL = 60000L

internal object ISErrorLogger {

    /**
     * Both maps are keyed by auction id, so a later close or reward finds the entry and timer
     * created on open.
     */
    private val activeAds = ConcurrentHashMap<String, ActiveAd>()
    private val runTimers = ConcurrentHashMap<String, Runnable>()
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Every entry point and logError check this flag, so turning it off stops new tracking and
     * reports.
     */
    @Volatile
    var isEnabled = false

    fun onAdLoadFailed(errorCode: Int) {
        if (!isEnabled) {
            return
        }
        MRGSLog.d("$TAG#onAdLoadFailed called with errorCode: $errorCode")
        logError(ErrorType.FailedToLoad(errorCode))
    }

    fun onAdShowFailed(errorCode: Int, adInfo: MRGSAdInfo?) {
        if (!isEnabled) {
            return
        }
        MRGSLog.d("$TAG#onAdShowFailed called with errorCode: $errorCode, adInfo: $adInfo")
        // Duration is added only when the failing ad was opened earlier and is still tracked;
        // otherwise startedAt stays null.
        val startedAt = adInfo?.let { activeAds[it.auctionId]?.startedAt }
        logError(
            error = ErrorType.FailedToShow(errorCode),
            adInfo = adInfo,
            adStartedAt = startedAt,
        )
    }

    fun onAdOpened(adInfo: MRGSAdInfo) {
        if (!isEnabled) {
            return
        }
        MRGSLog.d("$TAG#onAdOpened called with adInfo: $adInfo")
        // A repeated open with the same auction id replaces the entry, which resets its start time
        // and reward flag.
        activeAds[adInfo.auctionId] = ActiveAd(adInfo)
        startTimer(adInfo)
    }

    /**
     * The timer does not remove the ad, so it can still be reported later by onAdClosed or
     * onAppStop.
     */
    private fun startTimer(adInfo: MRGSAdInfo) {
        val timerTask = Runnable {
            val activeAd = activeAds[adInfo.auctionId]
            logError(ErrorType.NotClosed(), adInfo, activeAd?.startedAt)
        }
        if (handler.postDelayed(timerTask, TIME_INTERVAL)) {
            // Only a posted task is stored. A task already pending for this auction id is
            // cancelled, so each ad keeps one timer.
            runTimers.put(adInfo.auctionId, timerTask)?.let { handler.removeCallbacks(it) }
        } else {
            MRGSLog.d("$TAG couldn't start timer for $adInfo")
        }
    }

    fun onAdClosed(adInfo: MRGSAdInfo) {
        if (!isEnabled) {
            return
        }
        MRGSLog.d("$TAG#onAdClosed called with adInfo: $adInfo")
        // Cancelling first means a close within the minute produces no minute_passed report.
        runTimers.remove(adInfo.auctionId)?.also { runnable ->
            handler.removeCallbacks(runnable)
        }
        // A close with no matching open, or a second close, stops here without a report.
        val activeAd = activeAds.remove(adInfo.auctionId)
        if (activeAd == null) {
            MRGSLog.d("$TAG Received close for not active ad. Skipped")
            return
        }
        // Example: a rewarded video that is opened and then closed without onAdRewarded is
        // reported as not_rewarded, with its duration.
        if (IronSourceUtils.isRewardedVideo(adInfo) && !activeAd.wasRewarded) {
            logError(ErrorType.NotRewarded(), adInfo, activeAd.startedAt)
        }
    }

    fun onAdRewarded(placement: String, adInfo: MRGSAdInfo) {
        if (!isEnabled) {
            return
        }
        MRGSLog.d("$TAG#onAdRewarded called with placement: $placement, adInfo: $adInfo")
        val activeAd = activeAds[adInfo.auctionId]
        if (activeAd == null) {
            MRGSLog.d("$TAG Received reward for not active ad. Skipped")
            return
        }
        // A reward that arrives after the close finds no entry and is skipped.
        activeAd.wasRewarded = true
    }

    fun onAppStop() {
        if (!isEnabled) {
            return
        }
        // Entries are not removed, so these ads still go through their timer and close handling
        // afterwards.
        for (activeAd in activeAds.values) {
            logError(ErrorType.Collapsed(), activeAd.ad, activeAd.startedAt)
        }
    }

    private fun logError(
        error: ErrorType,
        adInfo: MRGSAdInfo? = null,
        adStartedAt: Long? = null,
    ) {
        // Checked again because a posted timer can still fire after logging is turned off.
        if (!isEnabled) {
            MRGSLog.d("$TAG Skipping report because error logging is disabled")
            return
        }
        // Each ErrorType instance owns a new map that already holds error_type and any error_code.
        val params = error.params
        adInfo?.also {
            params[EVENT_PARAM_MONETIZATION_NETWORK] = adInfo.adNetwork
            params[EVENT_PARAM_MEDIATION_NETWORK] = "IronSource"
            params[EVENT_PARAM_REVENUE_CURRENCY] = "USD"
            params[EVENT_PARAM_REVENUE] = adInfo.revenue
            params[EVENT_PARAM_AD_UNIT] = adInfo.instanceId
            params[EVENT_PARAM_AD_UNIT_NAME] = adInfo.instanceName
            params[EVENT_PARAM_AD_TYPE] = adInfo.adUnit
            params[EVENT_PARAM_AUCTION_ID] = adInfo.auctionId

            // putOpt skips null values, and customParams is left out when none are set.
            val customParams = JSONObject()
            customParams.putOpt(EVENT_PARAM_COUNTRY, it.country)
            customParams.putOpt(EVENT_PARAM_ECPM_PAYLOAD, it.encryptedCPM)
            customParams.putOpt(EVENT_PARAM_SEGMENT_NAME, it.segmentName)
            customParams.putOpt(EVENT_PARAM_LIFETIME_REVENUE, it.lifetimeRevenue)
            customParams.putOpt(EVENT_PARAM_AB, it.ab)
            customParams.putOpt(EVENT_PARAM_PRECISION, it.precision)
            if (customParams.length() > 0) {
                params[EVENT_PARAM_CUSTOM_PARAMS] = customParams.toString()
            }
        }
        // Whole seconds, truncated: 90500 ms since opening gives 90.
        adStartedAt?.also {
            val adDuration = System.currentTimeMillis() - it
            val seconds = TimeUnit.MILLISECONDS.toSeconds(adDuration)
            params[EVENT_PARAM_DURATION] = seconds
        }
        MRGSTracker.trackEvent(EVENT_NAME_ERROR, params)
    }

    private abstract class ErrorType(name: String) {

        val params = mutableMapOf<String, Any>()

        init {
            params[EVENT_PARAM_ERROR_TYPE] = name
        }

        class NotRewarded : ErrorType("not_rewarded")

        class NotClosed : ErrorType("minute_passed")

        class Collapsed : ErrorType("collapsed")

        class FailedToShow(errorCode: Int) : ErrorType("failed_to_show") {
            init {
                params[EVENT_PARAM_ERROR_CODE] = errorCode
            }
        }

        class FailedToLoad(errorCode: Int) : ErrorType("failed_to_load") {
            init {
                params[EVENT_PARAM_ERROR_CODE] = errorCode
            }
        }
    }

    /**
     * startedAt is taken when the ad opens; onAdRewarded sets wasRewarded, and onAdClosed reads
     * it.
     */
    private class ActiveAd(val ad: MRGSAdInfo) {
        var startedAt = System.currentTimeMillis()
        var wasRewarded = false
    }
}
