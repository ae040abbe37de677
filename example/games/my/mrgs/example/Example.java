package games.my.mrgs.example;

import android.app.Application;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSSettings;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.analytics.MRGSAppsFlyer;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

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
            MRGSSettings settings = new MRGSSettings(System.getProperty("appId", ""), System.getProperty("secret", ""))
                    .setServerUrl(server.url())
                    .setDebug(true)
                    .setAppsFlyerParams(new MRGSAppsFlyerParams("example-dev-key").setUnifiedDeepLinkingEnabled(true));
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
            appsFlyer();
        } finally {
            server.stop();
        }
    }

    private static void appsFlyer() {
        MRGSAppsFlyer appsFlyer = MRGSAppsFlyer.getInstance();
        appsFlyer.setCustomerUserId(MRGSUsers.getInstance().getCurrentUserId());
        print("AppsFlyer customer user id: " + appsFlyer.getCustomerUserId());
        // The stand-in SDK delivers conversion data and a deep link before the game listens.
        com.appsflyer.StandIn.deliverConversionData(Map.of("af_status", "Organic"));
        com.appsflyer.StandIn.deliverDeepLink();
        appsFlyer.setConversionListener(new MRGSAppsFlyer.MRGSAppsFlyerConversionListener() {
            public void onConversionDataSuccess(String json) {
                print("AppsFlyer conversion data: " + json);
            }

            public void onConversionDataFail(String error) {
                print("AppsFlyer conversion data failed: " + error);
            }

            public void onAppOpenAttribution(String json) {
                print("AppsFlyer app open attribution: " + json);
            }

            public void onAttributionFailure(String error) {
                print("AppsFlyer attribution failed: " + error);
            }
        });
        appsFlyer.setDeepLinkListener(result -> print("AppsFlyer deep link: " + result));
        appsFlyer.sendEvent("example_level_up", "{\"level\":2}");
        print("AppsFlyer received: " + com.appsflyer.StandIn.events());
    }
}
