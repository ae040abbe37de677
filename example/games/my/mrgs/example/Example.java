package games.my.mrgs.example;

import android.app.Application;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSSettings;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;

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
            MRGSSettings settings = new MRGSSettings(System.getProperty("appId", ""), System.getProperty("secret", ""))
                    .setServerUrl(server.url())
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
        } finally {
            server.stop();
        }
    }
}
