/*
 * Robolectric tests of the SDK's IronSource handling: each test starts MRGService against its own
 * ServerStandIn with a chosen remote config, drives ad callbacks through StandIn, and checks the
 * adRevenue and trackEvent requests the server recorded or the segment name StandIn reports. start
 * must precede any StandIn call, since it resets StandIn and blocks until the config is both
 * fetched and stored. events reads tracked events back by name, waiting on a marker event tracked
 * after them.
 */
package games.my.mrgs.ironsource.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ironsource.mediationsdk.StandIn;

import games.my.mrgs.MRGSSettings;
import games.my.mrgs.MRGService;
import games.my.mrgs.TestSdk;
import games.my.mrgs.internal.config.IronSourceConfig;
import games.my.mrgs.tracker.MRGSTracker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class IronSourceTest {
    /**
     * Two segments sharing the bound 0.01; segmentsEnabled holds the only "true", which
     * segmentsOffSetNothing replaces.
     */
    private static final String SEGMENTS = "{\"ironSource\":{\"segmentsEnabled\":true,\"segments\":["
            + "{\"name\":\"low\",\"min\":0,\"max\":0.01},{\"name\":\"high\",\"min\":0.01,\"max\":1}]}}";
    private static final String ERRORS = "{\"ironSource\":{\"errorLogging\":true}}";
    /**
     * Revenue 5.0 lies above every segment's max, so it matches no segment.
     */
    private static final Map<String, Object> REWARDED = Map.of("auctionId", "r1", "adUnit", "rewarded_video",
            "adNetwork", "unity", "revenue", 5.0);

    private final ServerStandIn server = ServerStandIn.start();

    /**
     * Starts the SDK with IronSource on, as in a new app process, and waits for the remote config.
     */
    private void start(String remoteConfig) {
        StandIn.reset();
        server.setRemoteConfig(remoteConfig);
        // Counted first, so a request left by an earlier start in this test does not end the wait.
        int asked = server.requests("remoteConfig").size();
        MRGService.start(RuntimeEnvironment.getApplication(),
                new MRGSSettings("app-1", "secret-1").setServerUrl(server.url()).setIronSourceEnabled(true));
        // The request alone is not enough; the config must also be stored.
        TestSdk.await(() -> server.requests("remoteConfig").size() > asked
                && new Storage(RuntimeEnvironment.getApplication()).readConfig() != null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Waits for a marker event, sent after the rest, and for count "trackEvent"s named so; gives
     * their params.
     */
    private List<JSONObject> events(String name, int count) throws Exception {
        MRGSTracker.trackEvent("marker", Collections.emptyMap());
        // With count 0 this only waits for the marker, so an empty result means none had arrived
        // by then.
        TestSdk.await(() -> named("marker").size() == 1 && named(name).size() >= count);
        List<JSONObject> found = new ArrayList<>();
        for (ServerStandIn.Request request : named(name)) {
            found.add(new JSONObject(request.body).getJSONObject("params"));
        }
        return found;
    }

    private List<ServerStandIn.Request> named(String name) {
        return server.requests("trackEvent").stream()
                .filter(r -> r.body.contains("\"name\":\"" + name + "\"")).collect(Collectors.toList());
    }

    @Test
    public void impressionWithRevenueIsTrackedAsAdRevenue() throws Exception {
        start("{}");
        // No revenue and no auctionId; the single adRevenue request asserted below shows this
        // impression sent none.
        StandIn.impression(Map.of("adNetwork", "unity", "adUnit", "interstitial"));
        StandIn.impression(Map.of("adNetwork", "unity", "adUnit", "interstitial", "auctionId", "a1", "revenue", 0.02));
        TestSdk.await(() -> server.requests("adRevenue").size() == 1);
        JSONObject body = new JSONObject(server.requests("adRevenue").get(0).body);
        assertEquals("unity", body.getString("network"));
        assertEquals("IronSource", body.getString("mediation"));
        assertEquals("USD", body.getString("currency"));
        assertEquals(0.02, body.getDouble("revenue"), 0);
        JSONObject params = body.getJSONObject("params");
        // Exactly two params, auctionId being one; network, mediation, currency and revenue sit at
        // the body's top level.
        assertEquals(2, params.length());
        assertEquals("a1", params.getString("auctionId"));
        events("marker", 1);
        assertEquals(1, server.requests("adRevenue").size());
    }

    @Test
    public void rewardedAdSetsSegmentAndItIsSetAgainAtNextStart() throws Exception {
        start(SEGMENTS);
        // 0.02 falls in high's range, from 0.01 up to but not including 1.
        StandIn.loaded(Map.of("auctionId", "r0", "adUnit", "rewarded_video", "revenue", 0.02));
        assertEquals("high", StandIn.segmentName());
        // 5.0 matches no segment, which gives UNDEFINED rather than keeping the earlier "high" or
        // null.
        StandIn.loaded(REWARDED);
        assertEquals("UNDEFINED", StandIn.segmentName());
        // 0.001 is in low's range, yet the name stays UNDEFINED after this interstitial load.
        StandIn.loaded(Map.of("auctionId", "i1", "adUnit", "interstitial", "revenue", 0.001));
        assertEquals("UNDEFINED", StandIn.segmentName());
        assertEquals(3, events("mrgs_ad_loaded_revenue_event", 3).size());
        // start resets StandIn first, so UNDEFINED here is set anew at startup from what the
        // earlier run kept.
        start(SEGMENTS);
        assertEquals("UNDEFINED", StandIn.segmentName());
    }

    @Test
    public void segmentsOffSetNothing() {
        // Turns segmentsEnabled off; no segment name is set then, not even UNDEFINED.
        start(SEGMENTS.replace("true", "false"));
        StandIn.loaded(REWARDED);
        assertNull(StandIn.segmentName());
    }

    @Test
    public void segmentIsTheFirstWhoseRangeHoldsTheRevenue() throws Exception {
        List<IronSourceConfig.Segment> segments = new IronSourceConfig(new JSONObject(SEGMENTS)).getSegments();
        assertEquals("low", IronSourceUtils.findSuitableSegment(0, segments).name);
        assertEquals("high", IronSourceUtils.findSuitableSegment(0.01, segments).name);
        // 1 is high's max, which lies outside its range, so no segment holds it.
        assertNull(IronSourceUtils.findSuitableSegment(1, segments));
    }

    @Test
    public void adErrorsAreSentWithTheirType() throws Exception {
        start(ERRORS);
        // A live activity, so it can be paused and stopped later while a rewarded ad is open.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        StandIn.loadFailed(509);
        Map<String, Object> failing = Map.of("auctionId", "i1", "adUnit", "interstitial", "country", "DE");
        StandIn.opened(failing);
        // Carries country, so this error is expected with code 520, a duration and customParams of
        // just the country.
        StandIn.showFailed(520, failing);
        StandIn.closed(failing);
        Map<String, Object> long1 = Map.of("auctionId", "i2", "adUnit", "interstitial");
        StandIn.opened(long1);
        // Moves the main looper 61 seconds on, just past a minute, while this ad is open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        StandIn.closed(long1);
        // Opened and closed with no reward callback between.
        StandIn.opened(REWARDED);
        StandIn.closed(REWARDED);
        Map<String, Object> open = Map.of("auctionId", "r2", "adUnit", "rewarded_video");
        StandIn.opened(open);
        StandIn.rewarded("home", open);
        // The activity is paused and stopped after the reward but before the ad closes.
        activity.pause().stop();
        StandIn.closed(open);

        List<String> types = new ArrayList<>();
        for (JSONObject params : events("mrgs_iron_source_error", 5)) {
            types.add(params.getString("error_type"));
            if (params.getString("error_type").equals("failed_to_show")) {
                assertEquals(520, params.getInt("error_code"));
                assertTrue(params.has("duration"));
                assertEquals("{\"country\":\"DE\"}", params.getString("customParams"));
            } else {
                assertFalse(params.has("customParams"));
            }
        }
        // Sorted because the order in which events reach the server is not fixed; one type per
        // scenario above.
        Collections.sort(types);
        assertEquals(List.of("collapsed", "failed_to_load", "failed_to_show", "minute_passed", "not_rewarded"), types);
    }

    @Test
    public void errorLoggingOffSendsNothing() throws Exception {
        start("{}");
        // The same failures as in adErrorsAreSentWithTheirType, but with errorLogging absent from
        // the config.
        StandIn.loadFailed(509);
        StandIn.opened(REWARDED);
        StandIn.closed(REWARDED);
        assertTrue(events("mrgs_iron_source_error", 0).isEmpty());
    }
}
