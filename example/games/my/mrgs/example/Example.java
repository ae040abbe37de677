package games.my.mrgs.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSSettings;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.gdpr.MRGSGDPR;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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

            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            MRGSGDPR.getInstance().showAgreement(activity, "en", new MRGSGDPR.Delegate() {
                @Override
                public void accepted(boolean withAdvertising) {
                    print("GDPR accepted, advertising: " + withAdvertising);
                }

                @Override
                public void cancelled() {
                    print("GDPR cancelled");
                }
            });
            shadowOf(Looper.getMainLooper()).idle();
            // No one taps here: act as a user who ticks the agree box and submits the page.
            WebView page = (WebView) ((ViewGroup) activity.getFragmentManager().findFragmentByTag("MRGSGDPR").getView()).getChildAt(0);
            print("GDPR page shown: " + shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Terms of Use"));
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "about:blank?checkboxAgree");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        } finally {
            server.stop();
        }
    }
}
