/*
 * Wraps the AppsFlyer SDK singleton for MRGS analytics. init configures host, anonymisation,
 * logging, OAID collection, invite link and customer user id from the params, and start then
 * begins tracking for an activity. Conversion and attribution results from the SDK are cached as
 * JSON strings or error messages by an inner proxy, so a listener registered later through
 * setConversionListener still receives them. Custom events and purchases go through
 * sendEnrichedEvent, which waits for the open UDID before logging. trackTotalSession compares the
 * app's total session time with milestone thresholds and a last-reported value kept in user
 * defaults, so each milestone event fires once.
 */
package games.my.mrgs.analytics.internal;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.analytics.MRGSAppsFlyer;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.analytics.internal.events.SubscriptionEvent;
import games.my.mrgs.analytics.internal.events.TrialEvent;
import games.my.mrgs.internal.MRGSApplicationImpl;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSSharedPreferences;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Also serves as the DeepLinkListener that init subscribes when unified deep linking is on,
 * holding a result until an outside listener is registered.
 */
final class AppsFlyerImpl extends MRGSAppsFlyer implements DeepLinkListener {
   private static final String PREFS_FILE_NAME = "mrgservice.comon.analytics_shared_preferences";
   private static final String ENABLE_SEND_SESSION_TIME_KEY = "allow_send_session_time_to_user";
   /**
    * User-defaults key for the cumulative session time, in seconds, recorded by the last
    * trackTotalSession call; a milestone fires only when this value is below the threshold and the
    * current time is at or above it.
    */
   private static final String LAST_REPORTED_TOTAL_SESSION_TIME_KEY = "mrgs.analytics.last_reported_total_session_time";
   private static final String EVENT_SESSIONS_TOTAL_TIME_10_MIN = "mrgs_cumulative_session_time_10min";
   private static final String EVENT_SESSIONS_TOTAL_TIME_30_MIN = "mrgs_cumulative_session_time_30min";
   private static final String EVENT_SESSIONS_TOTAL_TIME_60_MIN = "mrgs_cumulative_session_time_60min";
   private static final String EVENT_SESSIONS_TOTAL_TIME_90_MIN = "mrgs_cumulative_session_time_90min";
   private static final String EVENT_SESSIONS_TOTAL_TIME_180_MIN = "mrgs_cumulative_session_time_180min";
   /**
    * Milestone thresholds in seconds, assigned in the static block at the end of the class.
    */
   private static final long TEN_MINUTES;
   private static final long THIRTY_MINUTES;
   private static final long ONE_HOURS;
   private static final long NINETY_MINUTES;
   private static final long THREE_HOURS;
   /**
    * User-defaults key from which loadTotalSessionTime reads the stored total session time.
    */
   private static final String allSessionKey = "allSessionKey";
   private static final String APPSFLYER_HOST = "appsflyersdk.com";
   /**
    * Set by init and passed to the SDK for logEvent and getAppsFlyerUID; null before init.
    */
   private Context context = null;
   private MRGSAppsFlyerParams appsFlyerParams;
   /**
    * Deep link result delivered to this instance before any outside listener exists; a later
    * result overwrites it, and setDeepLinkListener hands it over once and clears it.
    */
   private DeepLinkResult ownDeepLinkResult;
   /**
    * Read only inside init, so setCollectOaid must be called before init to have any effect.
    */
   private boolean needCollectOaid = false;
   /**
    * True while the SDK has been told to hold its session until a customer user id arrives; the
    * first setCustomerUserId call then clears it.
    */
   private boolean isStillWaitForCustomerUserId = false;
   /**
    * Last value from the matching SDK callback, empty until that callback runs; kept so
    * sendConversionDataIfNeeded can replay it to a late listener.
    */
   private Optional<String> conversionData;
   private Optional<String> appOpenAttribution;
   private Optional<String> conversionDataError;
   private Optional<String> appOpenAttributionError;
   private Optional<MRGSAppsFlyerConversionListener> conversionListener;
   /**
    * Handed to the SDK in init; each callback stores its value first and then forwards it to the
    * current listener if one is set.
    */
   private final AppsFlyerConversionListener conversionListenerProxy;

   AppsFlyerImpl() {
      this.conversionData = Optional.empty();
      this.appOpenAttribution = Optional.empty();
      this.conversionDataError = Optional.empty();
      this.appOpenAttributionError = Optional.empty();
      this.conversionListener = Optional.empty();
      this.conversionListenerProxy = new AppsFlyerConversionListener() {
         public void onConversionDataSuccess(Map<String, Object> conversionData) {
            MRGSMap data = new MRGSMap();
            data.putAll(conversionData);
            // MRGSMap turns the SDK map into a JSON string; if that yields null the cached value
            // becomes empty and nothing is forwarded.
            AppsFlyerImpl.this.conversionData = Optional.ofNullable(data.asJsonString());
            if (AppsFlyerImpl.this.conversionListener.isPresent() && AppsFlyerImpl.this.conversionData.isPresent()) {
               AppsFlyerImpl.this.conversionListener.get().onConversionDataSuccess(AppsFlyerImpl.this.conversionData.get());
            }

         }

         public void onConversionDataFail(String errorMessage) {
            // A null message replaces any earlier cached error with empty, so the listener is not
            // called.
            AppsFlyerImpl.this.conversionDataError = Optional.ofNullable(errorMessage);
            if (AppsFlyerImpl.this.conversionListener.isPresent() && AppsFlyerImpl.this.conversionDataError.isPresent()) {
               AppsFlyerImpl.this.conversionListener.get().onConversionDataFail(AppsFlyerImpl.this.conversionDataError.get());
            }

         }

         public void onAppOpenAttribution(Map<String, String> conversionData) {
            MRGSMap data = new MRGSMap();
            data.putAll(conversionData);
            AppsFlyerImpl.this.appOpenAttribution = Optional.ofNullable(data.asJsonString());
            if (AppsFlyerImpl.this.conversionListener.isPresent() && AppsFlyerImpl.this.appOpenAttribution.isPresent()) {
               AppsFlyerImpl.this.conversionListener.get().onAppOpenAttribution(AppsFlyerImpl.this.appOpenAttribution.get());
            }

         }

         public void onAttributionFailure(String errorMessage) {
            AppsFlyerImpl.this.appOpenAttributionError = Optional.ofNullable(errorMessage);
            if (AppsFlyerImpl.this.conversionListener.isPresent() && AppsFlyerImpl.this.appOpenAttributionError.isPresent()) {
               AppsFlyerImpl.this.conversionListener.get().onAttributionFailure(AppsFlyerImpl.this.appOpenAttributionError.get());
            }

         }
      };
   }

   /**
    * Must run before start and before any send, since isEnable depends on the params stored here.
    */
   void init(Context context, MRGSAppsFlyerParams params, boolean pausedAnalytics) {
      this.context = context;
      this.appsFlyerParams = params;
      this.debug("init");
      // Points the SDK at the fixed host with an empty prefix before the SDK itself is
      // initialised.
      AppsFlyerLib.getInstance().setHost("", APPSFLYER_HOST);
      String devKey = params.getDevKey();
      // Runs before any session tracking so that a fresh install gets the session-time flag stored
      // in preferences.
      this.checkSendSessionTimeEnabled();
      // When analytics are paused the SDK is told to anonymise the user before it is initialised.
      AppsFlyerLib.getInstance().anonymizeUser(pausedAnalytics);
      AppsFlyerLib.getInstance().init(devKey, this.conversionListenerProxy, context.getApplicationContext());
      MRGSIntegrationCheck.getDiagnosticInfo(AnalyticsDiagnostic.class).initialized();
      if (params.isDebuggable()) {
         AppsFlyerProperties.getInstance().set("shouldLog", true);
         AppsFlyerProperties.getInstance().set("logLevel", 5);
      }

      // Uses whatever value setCollectOaid stored earlier; false by default.
      AppsFlyerLib.getInstance().setCollectOaid(this.needCollectOaid);
      String appInviteOneLink = params.getAppInviteOneLink();
      if (MRGSStringUtils.isNotEmpty(appInviteOneLink)) {
         MRGSLog.d("MRGSAppsFlyer setAppInviteOneLink: " + appInviteOneLink);
         AppsFlyerLib.getInstance().setAppInviteOneLink(appInviteOneLink);
      }

      // Three outcomes: in device-id mode the open UDID is set asynchronously; otherwise a known
      // user id is set directly; otherwise, if waiting is enabled, the SDK holds its session until
      // setCustomerUserId. With no user and waiting disabled, no id is set.
      if (this.isMRGSUserIdEnabled) {
         if (!params.shouldUseDeviceIdAsUserId()) {
            String userId = MRGSUsers.getInstance().getCurrentUserId();
            if (userId != null) {
               AppsFlyerLib.getInstance().setCustomerUserId(userId);
            } else if (params.getWaitForCustomerUserIdEnabled()) {
               MRGSLog.d("MRGSAppsFlyer wait customer user Id enabled");
               this.isStillWaitForCustomerUserId = true;
               AppsFlyerLib.getInstance().waitForCustomerUserId(true);
            }
         } else {
            MRGSDevice.CallbackOpenUDID openUDIDCallback = new MRGSDevice.CallbackOpenUDID() {
               public void result(String openUDID) {
                  AppsFlyerLib.getInstance().setCustomerUserId(openUDID);
                  MRGSLog.d("MRGSAppsFlyer.init setCustomerUserId: " + openUDID);
               }
            };
            MRGSDevice.getInstance().getOpenUDID(openUDIDCallback);
         }
      }

      // Subscribing this instance lets a result that arrives before the game registers its own
      // listener be stored in ownDeepLinkResult.
      if (params.isUnifiedDeepLinkingEnabled()) {
         this.setDeepLinkListener(this);
      }

   }

   boolean isEnable() {
      return this.appsFlyerParams != null;
   }

   boolean isForwardMetricsEnabled() {
      return this.appsFlyerParams != null && this.appsFlyerParams.isForwardMetricsEnabled();
   }

   boolean isForwardPaymentsEnabled() {
      return this.appsFlyerParams != null && this.appsFlyerParams.isForwardPaymentsEnabled();
   }

   public void onDeepLinking(DeepLinkResult deepLinkResult) {
      this.ownDeepLinkResult = deepLinkResult;
      MRGSLog.vp("DeepLink set own result");
   }

   /**
    * Never returns null: an empty string stands for both a missing UID and a disabled instance.
    */
   public String getAppsFlyerId() {
      if (this.isEnable()) {
         String appsFlyerUID = AppsFlyerLib.getInstance().getAppsFlyerUID(this.context);
         return appsFlyerUID != null ? appsFlyerUID : "";
      } else {
         MRGSLog.d("MRGSAppsFlyer cannot get AppsFlyerID cause: MRGSAppsFlyer is disabled by config");
         return "";
      }
   }

   public String getCustomerUserId() {
      String customerUserId = null;
      if (this.isEnable()) {
         // Reads the customer user id the SDK keeps in its properties under the key AppUserId.
         customerUserId = AppsFlyerProperties.getInstance().getString("AppUserId");
      } else {
         MRGSLog.d("MRGSAppsFlyer cannot getCustomerUserId: MRGSAppsFlyer is disabled by config");
      }

      return customerUserId == null ? "" : customerUserId;
   }

   void setCollectOaid(boolean needCollect) {
      this.needCollectOaid = needCollect;
   }

   /**
    * Ignored when disabled, when MRGS user ids are off, or in device-id mode, where init already
    * set the open UDID.
    */
   public void setCustomerUserId(String value) {
      if (this.isEnable() && this.isMRGSUserIdEnabled && !this.appsFlyerParams.shouldUseDeviceIdAsUserId()) {
         MRGSLog.d("MRGSAppsFlyer set customer user Id: " + value);
         // Only the first call after waiting uses setCustomerIdAndLogSession, which also lets the
         // SDK log the held session; later calls just set the id.
         if (this.isStillWaitForCustomerUserId) {
            this.isStillWaitForCustomerUserId = false;
            AppsFlyerLib.getInstance().setCustomerIdAndLogSession(value, MRGService.getAppContext());
         } else {
            AppsFlyerLib.getInstance().setCustomerUserId(value);
         }
      }

   }

   /**
    * The stored result is delivered synchronously to the new listener and then dropped, so only
    * one listener ever receives it.
    */
   public void setDeepLinkListener(DeepLinkListener listener) {
      AppsFlyerLib.getInstance().subscribeForDeepLink(listener);
      if (this.ownDeepLinkResult != null) {
         listener.onDeepLinking(this.ownDeepLinkResult);
         this.ownDeepLinkResult = null;
      }

   }

   /**
    * A null listener clears the registration and nothing is replayed; otherwise every cached value
    * is replayed at once.
    */
   public void setConversionListener(MRGSAppsFlyerConversionListener listener) {
      this.conversionListener = Optional.ofNullable(listener);
      this.sendConversionDataIfNeeded(listener);
   }

   void start(Activity activity) {
      if (this.isEnable()) {
         AppsFlyerLib.getInstance().start(activity);
         MRGSIntegrationCheck.getDiagnosticInfo(AnalyticsDiagnostic.class).start();
      }

   }

   /**
    * Example: last reported 1200 s (20 min), current 3900 s (65 min). The 10-minute event is
    * skipped because 1200 ≥ 600, the 30- and 60-minute events fire, 90 and 180 are not reached,
    * and 3900 is stored as the new last-reported value.
    */
   void trackTotalSession() {
      if (!this.isEnable()) {
         MRGSLog.d("MRGSAppsFlyer track total session skipped, case: MRGSAnalytics wasn't initialised.");
      } else if (!this.isSendSessionTimeEnabled()) {
         MRGSLog.d("MRGSAppsFlyer sending session time is disabled.");
      } else {
         MRGSApplicationImpl app = (MRGSApplicationImpl)MRGSApplication.getInstance();
         long currentSessionTime = app.getTotalSessionTime();
         // Minutes shown use integer division, so 3900 s logs as 65 min.
         MRGSLog.d(String.format(Locale.ENGLISH, "Received cumulative session time AppsFlyer - %d min. Last reported - %d min.", currentSessionTime / 60L, this.getLastReportedTime() / 60L));
         if (currentSessionTime >= TEN_MINUTES && this.getLastReportedTime() < TEN_MINUTES) {
            this.sendEvent(EVENT_SESSIONS_TOTAL_TIME_10_MIN, (Map)null);
         }

         if (currentSessionTime >= THIRTY_MINUTES && this.getLastReportedTime() < THIRTY_MINUTES) {
            this.sendEvent(EVENT_SESSIONS_TOTAL_TIME_30_MIN, (Map)null);
         }

         if (currentSessionTime >= ONE_HOURS && this.getLastReportedTime() < ONE_HOURS) {
            this.sendEvent(EVENT_SESSIONS_TOTAL_TIME_60_MIN, (Map)null);
         }

         if (currentSessionTime >= NINETY_MINUTES && this.getLastReportedTime() < NINETY_MINUTES) {
            this.sendEvent(EVENT_SESSIONS_TOTAL_TIME_90_MIN, (Map)null);
         }

         if (currentSessionTime >= THREE_HOURS && this.getLastReportedTime() < THREE_HOURS) {
            this.sendEvent(EVENT_SESSIONS_TOTAL_TIME_180_MIN, (Map)null);
         }

         // Stored even when no event fired; if the total ever drops below it, the lower value is
         // written and no events are sent.
         this.setLastReportedTime(currentSessionTime);
      }
   }

   public void sendEvent(String eventName, String paramsJson) {
      if (this.isEnable()) {
         // The JSON string is parsed into a map and then takes the same path as the Map overload.
         Map params = MRGSJson.mapWithString(paramsJson);
         this.sendEvent(eventName, params);
      }

   }

   public void sendEvent(String eventName, Map params) {
      if (this.isEnable()) {
         this.debug("sendEvent " + eventName + " = " + params);
         this.sendEnrichedEvent(eventName, params);
      }

   }

   // Adds the MRGS device id and, when known, the current user id to the event parameters.
   private void sendEnrichedEvent(String event, Map<String, Object> params) {
      // The event is logged only inside the UDID callback, so sending happens whenever the id
      // arrives. A null params map is replaced by a new HashMap; otherwise the caller's map
      // receives mrgs_device_id and, when a user id is known, mrgs_user_id.
      MRGSDevice.getInstance().getOpenUDID((id) -> {
         Map<String, Object> eventParams = params;
         if (eventParams == null) {
            eventParams = new HashMap<>();
         }

         eventParams.put("mrgs_device_id", id);
         String userId = MRGSUsers.getInstance().getCurrentUserId();
         if (MRGSStringUtils.isNotEmpty(userId)) {
            eventParams.put("mrgs_user_id", userId);
         }

         AppsFlyerLib.getInstance().logEvent(this.context, event, eventParams);
      });
   }

   void sendSubscription(SubscriptionEvent subscriptionEvent) {
      // Unlike sendPurchase, this logs directly, with no isEnable check and no device or user id
      // added.
      AppsFlyerLib.getInstance().logEvent(this.context, "af_subscribe", subscriptionEvent.toMap());
      this.debug("sendSubscription  " + subscriptionEvent);
   }

   void sendPurchase(String contentId, String orderId, String currency, int quantity, double revenue) {
      if (this.isEnable()) {
         this.debug("sendPurchase: " + revenue + " " + currency);
         // TreeMap keeps the keys sorted; for example, a quantity of 1 and a revenue of 4.99 in
         // USD are stored as af_quantity 1 and af_revenue 4.99.
         Map<String, Object> props = new TreeMap();
         props.put("af_content_id", contentId);
         props.put("af_order_id", orderId);
         props.put("af_currency", currency);
         props.put("af_quantity", quantity);
         props.put("af_revenue", revenue);
         // Sets the SDK currency code before the purchase event is logged.
         AppsFlyerLib.getInstance().setCurrencyCode(currency);
         this.sendEnrichedEvent("af_purchase", props);
      }

   }

   void sendTrial(TrialEvent trialEvent) {
      // Also logs directly, with no isEnable check and no device or user id added.
      AppsFlyerLib.getInstance().logEvent(this.context, "af_start_trial", trialEvent.toMap());
      this.debug("sendTrial  " + trialEvent);
   }

   private void debug(String value) {
      // Silent until init has stored debuggable params.
      if (this.appsFlyerParams != null && this.appsFlyerParams.isDebuggable()) {
         Log.d(TAG, value);
      }

   }

   // Session time events are enabled only when no session time has been recorded or reported yet.
   private void checkSendSessionTimeEnabled() {
      // On a fresh install both values are zero and the flag is set. A user who already had
      // session time recorded never gets it, so past milestones are not sent. Nothing in this
      // class clears the flag once it is set.
      if (this.loadTotalSessionTime() == 0L && this.getLastReportedTime() == 0L) {
         this.setSendSessionTimeEnabled();
      }

   }

   private boolean isSendSessionTimeEnabled() {
      MRGSSharedPreferences prefs = MRGSSharedPreferences.newInstance(PREFS_FILE_NAME);
      // Defaults to false, so trackTotalSession sends nothing unless checkSendSessionTimeEnabled
      // set the flag.
      return prefs.getBoolean(ENABLE_SEND_SESSION_TIME_KEY, false);
   }

   private void setSendSessionTimeEnabled() {
      MRGSSharedPreferences prefs = MRGSSharedPreferences.newInstance(PREFS_FILE_NAME);
      prefs.edit().putBoolean(ENABLE_SEND_SESSION_TIME_KEY, true).apply();
   }

   private long loadTotalSessionTime() {
      return MRGS.getUserDefaults(allSessionKey, 0);
   }

   private long getLastReportedTime() {
      return MRGS.getUserDefaults(LAST_REPORTED_TOTAL_SESSION_TIME_KEY, 0L);
   }

   private void setLastReportedTime(long currentSessionTime) {
      MRGS.setUserDefaults(LAST_REPORTED_TOTAL_SESSION_TIME_KEY, currentSessionTime);
   }

   private void sendConversionDataIfNeeded(MRGSAppsFlyerConversionListener listener) {
      // Replays in a fixed order (success, failure, open attribution, attribution failure); a
      // value and an error can both be delivered if both were cached.
      if (listener != null) {
         if (this.conversionData.isPresent()) {
            listener.onConversionDataSuccess(this.conversionData.get());
         }

         if (this.conversionDataError.isPresent()) {
            listener.onConversionDataFail(this.conversionDataError.get());
         }

         if (this.appOpenAttribution.isPresent()) {
            listener.onAppOpenAttribution(this.appOpenAttribution.get());
         }

         if (this.appOpenAttributionError.isPresent()) {
            listener.onAttributionFailure(this.appOpenAttributionError.get());
         }

      }
   }

   static {
      // Converted to seconds: 600, 1800, 3600, 5400 and 10800, matching the units of
      // getTotalSessionTime used in trackTotalSession.
      TEN_MINUTES = TimeUnit.MINUTES.toSeconds(10L);
      THIRTY_MINUTES = TimeUnit.MINUTES.toSeconds(30L);
      ONE_HOURS = TimeUnit.HOURS.toSeconds(1L);
      NINETY_MINUTES = TimeUnit.MINUTES.toSeconds(90L);
      THREE_HOURS = TimeUnit.HOURS.toSeconds(3L);
   }
}
