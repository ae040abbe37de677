package games.my.mrgs.example;

import android.app.Application;

import com.ironsource.mediationsdk.StandIn;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSSettings;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.TestSdk;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ServerStandIn;

/**
 * A game's use of the SDK, against the server stand-in:
 * mvn -B -Pexample test -DappId=123 -Dsecret=abc [-Duser=player-1]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    @Test
    public void run() {
        ServerStandIn server = ServerStandIn.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The server's remote config turns IronSource segments and ad error logging on.
            server.setRemoteConfig("{\"ironSource\":{\"segmentsEnabled\":true,\"errorLogging\":true,"
                    + "\"segments\":[{\"name\":\"low\",\"max\":0.01},{\"name\":\"high\",\"min\":0.01}]}}");
            MRGSSettings settings = new MRGSSettings(System.getProperty("appId", ""), System.getProperty("secret", ""))
                    .setServerUrl(server.url())
                    .setIronSourceEnabled(true)
                    .setDebug(true);
            try {
                MRGService.start(app, settings);
            } catch (IllegalArgumentException e) {
                print("refused: " + e.getMessage());
                return;
            }
            MRGSUsers.getInstance().setCurrentUserId(System.getProperty("user", "player-1"));
            print("app id: " + MRGSApplication.getInstance().getAppId());
            print("user: " + MRGSUsers.getInstance().getCurrentUserId());
            MRGSDevice.getInstance().getOpenUDID(id -> print("device id: " + id));
            ironSource(server);
        } finally {
            server.stop();
        }
    }

    /**
     * A rewarded ad as the IronSource SDK reports it, a while after the start, and what the MRGS
     * server received for it.
     */
    private static void ironSource(ServerStandIn server) {
        long later = System.currentTimeMillis() + 500;
        TestSdk.await(() -> System.currentTimeMillis() > later);
        Map<String, Object> ad = Map.of("auctionId", "a1", "adUnit", "rewarded_video", "adNetwork", "unity", "revenue", 0.02);
        StandIn.loaded(ad);
        print("IronSource segment: " + StandIn.segmentName());
        StandIn.impression(ad);
        StandIn.opened(ad);
        StandIn.closed(ad);
        StandIn.loadFailed(509);
        TestSdk.await(() -> server.requests("adRevenue").size() + server.requests("trackEvent").size() == 4);
        for (ServerStandIn.Request request : server.requests()) {
            if (request.query.get("action").matches("adRevenue|trackEvent")) {
                print("server got " + request.query.get("action") + ": " + request.body);
            }
        }
    }
}
