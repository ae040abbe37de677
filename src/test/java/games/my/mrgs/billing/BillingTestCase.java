package games.my.mrgs.billing;

import android.app.Activity;

import games.my.mrgs.MRGSSettings;
import games.my.mrgs.TestSdk;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.ServerStandIn;

/**
 * What the billing tests share: the SDK started with a store against the server stand-in, an
 * activity in front and the recording delegate set.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BillingTestCase {
    protected final RecordingDelegate delegate = new RecordingDelegate();
    protected ServerStandIn server;
    protected Activity activity;
    protected MRGSBilling billing;

    protected void start(String store) {
        server = TestSdk.start(new MRGSSettings("app-1", "secret-1").setBilling(store));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        billing = MRGSBilling.getInstance();
        billing.setDelegate(delegate);
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
