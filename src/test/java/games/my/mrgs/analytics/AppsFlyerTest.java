/*
 * Robolectric tests of the SDK's AppsFlyer layer, driven through StandIn, which records the
 * events, customer user id and currency it receives and can deliver conversion data and deep
 * links. The tests start the SDK with their own AppsFlyer parameters, sometimes twice. Where a
 * session is needed they bring an activity to the front, then read StandIn's record. StandIn is
 * reset before each test, and every server started is stopped after it.
 */
package games.my.mrgs.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.appsflyer.StandIn;
import com.appsflyer.deeplink.DeepLinkResult;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSSettings;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.TestSdk;
import games.my.mrgs.internal.MRGSMobTrackingDispatcher;
import games.my.mrgs.internal.MRGServiceImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerTest {
    /**
     * Holds every server started in the test, since one test may start the SDK twice; all of them
     * are stopped in tearDown.
     */
    private final List<ServerStandIn> servers = new ArrayList<>();

    @Before
    public void setUp() {
        StandIn.reset();
    }

    @After
    public void tearDown() {
        servers.forEach(ServerStandIn::stop);
    }

    /**
     * The user id is set before the SDK starts, so AppsFlyer begins with "user-1" as its customer
     * user id; null params start the SDK without AppsFlyer.
     */
    private MRGSAppsFlyer start(MRGSAppsFlyerParams params) {
        MRGSUsers.getInstance().setCurrentUserId("user-1");
        servers.add(TestSdk.start(new MRGSSettings("app-1", "secret-1").setAppsFlyerParams(params)));
        return MRGSAppsFlyer.getInstance();
    }

    private static ActivityController<Activity> foreground() {
        return Robolectric.buildActivity(Activity.class).setup();
    }

    private static List<String> eventNames() {
        List<String> names = new ArrayList<>();
        StandIn.events().forEach(e -> names.add(e.getKey()));
        return names;
    }

    private static Map<String, Object> event(String name) {
        // Takes the first recorded event of that name; get() throws if none was sent, which fails
        // the test.
        return StandIn.events().stream().filter(e -> e.getKey().equals(name)).findFirst().get().getValue();
    }

    @Test
    public void idsReadEmptyWithoutAppsFlyerAndFollowTheStart() {
        MRGSAppsFlyer disabled = start(null);
        disabled.setCustomerUserId("ignored");
        // Without AppsFlyer parameters the ids read as empty strings, and the customer user id set
        // above is not kept.
        assertEquals("", disabled.getAppsFlyerId());
        assertEquals("", disabled.getCustomerUserId());
        assertEquals("", ((MRGServiceImpl) MRGService.getInstance()).getAppsFlyerId());

        MRGSAppsFlyer appsFlyer = start(new MRGSAppsFlyerParams("dev-key"));
        assertEquals("user-1", appsFlyer.getCustomerUserId());
        // The id stays empty until an activity is in front; after that it has the form digits,
        // dash, digits and matches the one the service reports.
        assertEquals("", appsFlyer.getAppsFlyerId());
        foreground();
        String id = appsFlyer.getAppsFlyerId();
        assertTrue(id.matches("\\d+-\\d+"));
        assertEquals(id, ((MRGServiceImpl) MRGService.getInstance()).getAppsFlyerId());
        appsFlyer.setCustomerUserId("user-2");
        assertEquals("user-2", StandIn.customerUserId());
    }

    @Test
    public void heldSessionIsReleasedWhenTheGameSetsItsUser() {
        // No user is set before start, and waiting for the customer user id is enabled, so the
        // session is held: even with an activity in front the id stays empty until a user id is
        // set.
        MRGSUsers.getInstance().setCurrentUserId(null);
        ServerStandIn server = ServerStandIn.start();
        servers.add(server);
        MRGService.start(RuntimeEnvironment.getApplication(), new MRGSSettings("app-1", "secret-1").setServerUrl(server.url())
                .setAppsFlyerParams(new MRGSAppsFlyerParams("dev-key").setWaitForCustomerUserIdEnabled(true)));
        foreground();
        MRGSAppsFlyer appsFlyer = MRGSAppsFlyer.getInstance();
        assertEquals("", appsFlyer.getAppsFlyerId());
        MRGSUsers.getInstance().setCurrentUserId("player-7");
        assertEquals("player-7", appsFlyer.getCustomerUserId());
        assertNotEquals("", appsFlyer.getAppsFlyerId());
    }

    @Test
    public void eventsGetDeviceAndUserIds() {
        MRGSAppsFlyer appsFlyer = start(new MRGSAppsFlyerParams("dev-key"));
        Map<String, Object> params = new HashMap<>();
        params.put("level", 3);
        appsFlyer.sendEvent("level_up", params);
        appsFlyer.sendEvent("shop_open", "{\"tab\":\"gems\"}");
        String[] device = new String[1];
        // device[0] is read right after this call, so the callback has to have run by then.
        MRGSDevice.getInstance().getOpenUDID(id -> device[0] = id);
        assertEquals(List.of("level_up", "shop_open"), eventNames());
        // Both forms of parameters, a map and a JSON string, arrive as maps with mrgs_device_id
        // and mrgs_user_id added.
        assertEquals(Map.of("level", 3, "mrgs_device_id", device[0], "mrgs_user_id", "user-1"), event("level_up"));
        assertEquals(Map.of("tab", "gems", "mrgs_device_id", device[0], "mrgs_user_id", "user-1"), event("shop_open"));
    }

    /**
     * trialPeriod is a raw JSON fragment appended to the product details, either empty or a
     * comma-led freeTrialPeriod field; the price is fixed at 1990000 micros in EUR.
     */
    private static void buy(String sku, String type, String trialPeriod, String orderId, int quantity) {
        MRGSMobTrackingDispatcher.dispatchPurchase(
                "{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\",\"price_amount_micros\":1990000,"
                        + "\"price_currency_code\":\"EUR\"" + trialPeriod + "}",
                "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + sku + "\",\"quantity\":" + quantity + "}", "sig");
    }

    @Test
    public void purchasesAreForwardedOnlyWhenAsked() {
        start(new MRGSAppsFlyerParams("dev-key").setForwardPaymentsEnabled(true));
        buy("gems", "inapp", "", "GPA.1", 2);
        Map<String, Object> purchase = event("af_purchase");
        assertEquals("gems", purchase.get("af_content_id"));
        assertEquals("GPA.1", purchase.get("af_order_id"));
        assertEquals("EUR", purchase.get("af_currency"));
        assertEquals(2, purchase.get("af_quantity"));
        // Revenue is 1990000 micros, that is 1.99, times the quantity of 2, giving 3.98.
        assertEquals(3.98, (double) purchase.get("af_revenue"), 1e-9);
        assertEquals("EUR", StandIn.currency());

        buy("vip", "subs", "", "GPA.2", 1);
        buy("vip", "subs", ",\"freeTrialPeriod\":\"P1W\"", "GPA.3", 1);
        // By this order, the plain subscription yields a second af_purchase followed by
        // af_subscribe, while the one with a trial yields only af_start_trial.
        assertEquals(List.of("af_purchase", "af_purchase", "af_subscribe", "af_start_trial"), eventNames());
        assertEquals("GPA.2", event("af_subscribe").get("af_order_id"));
        // The trial event carries the unit price, 1990000 micros read as 1.99.
        assertEquals(1.99, (double) event("af_start_trial").get("af_price"), 1e-9);

        // A second start without forwarding enabled: the same kind of purchase sends nothing.
        StandIn.reset();
        start(new MRGSAppsFlyerParams("dev-key"));
        buy("gems", "inapp", "", "GPA.4", 1);
        assertTrue(StandIn.events().isEmpty());
    }

    @Test
    public void sessionMilestonesAreSentOnce() {
        start(new MRGSAppsFlyerParams("dev-key"));
        ActivityController<Activity> activity = foreground();
        // With 1900 stored under allSessionKey, one stop sends both the 10-minute and 30-minute
        // milestones; after a lower total of 1000 and another stop the count stays at two, so each
        // milestone goes out once.
        MRGS.setUserDefaults("allSessionKey", 1900);
        activity.pause().stop();
        assertEquals(List.of("mrgs_cumulative_session_time_10min", "mrgs_cumulative_session_time_30min"), eventNames());

        activity = foreground();
        MRGS.setUserDefaults("allSessionKey", 1000);
        activity.pause().stop();
        assertEquals(2, StandIn.events().size());
    }

    @Test
    public void attributionArrivingFirstIsReplayed() {
        MRGSAppsFlyer appsFlyer = start(new MRGSAppsFlyerParams("dev-key").setUnifiedDeepLinkingEnabled(true));
        // Conversion data and a deep link arrive before any listener is set, and are kept for
        // replay.
        StandIn.deliverConversionData(Map.of("af_status", "Organic"));
        DeepLinkResult link = StandIn.deliverDeepLink();

        List<String> conversions = new ArrayList<>();
        appsFlyer.setConversionListener(new MRGSAppsFlyer.MRGSAppsFlyerConversionListener() {
            public void onConversionDataSuccess(String json) {
                conversions.add(json);
            }

            public void onConversionDataFail(String error) {
                conversions.add("fail " + error);
            }

            public void onAppOpenAttribution(String json) {
                conversions.add("open " + json);
            }

            public void onAttributionFailure(String error) {
                conversions.add("failure " + error);
            }
        });
        // Setting the listener replays the stored conversion data at once, as a JSON string.
        assertEquals(List.of("{\"af_status\":\"Organic\"}"), conversions);

        List<DeepLinkResult> first = new ArrayList<>();
        List<DeepLinkResult> second = new ArrayList<>();
        appsFlyer.setDeepLinkListener(first::add);
        appsFlyer.setDeepLinkListener(second::add);
        // The stored link goes only to the first listener set; the listener set after it gets only
        // links delivered later, and the replaced one gets none of those.
        assertEquals(List.of(link), first);
        assertTrue(second.isEmpty());
        DeepLinkResult next = StandIn.deliverDeepLink();
        assertEquals(List.of(next), second);
        assertEquals(1, first.size());
    }
}
