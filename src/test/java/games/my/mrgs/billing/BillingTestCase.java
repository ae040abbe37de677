package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import games.my.mrgs.MRGSSettings;
import games.my.mrgs.TestSdk;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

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

    /**
     * Buys as the game does; a store whose purchase needs more played out overrides it.
     */
    protected void buy(String sku, String payload) {
        billing.buyItem(sku, payload);
    }

    /**
     * Buys each product ("p-" and the sku as its payload) with its receipt refused, so that it stays
     * owned and unchecked; then the server accepts receipts again.
     */
    protected void buyRefused(String... skus) {
        for (String sku : skus) {
            server.refuse(sku);
            buy(sku, "p-" + sku);
            delegate.await("failed");
        }
        server.acceptAll();
    }

    /**
     * Awaits one success for each product, in any order, each with its own payload ("p-" and the
     * sku) and its own transaction id.
     */
    protected void awaitEachSucceeds(String... skus) {
        Map<String, String> transactionIds = new HashMap<>();
        for (int i = 0; i < skus.length; i++) {
            MRGSBankPurchaseResult result = delegate.await("success");
            assertEquals("p-" + result.getProductId(), result.getDeveloperPayload());
            assertNull(transactionIds.put(result.getProductId(), result.getTransaction().getTransactionId()));
        }
        assertEquals(new HashSet<>(Arrays.asList(skus)), transactionIds.keySet());
        assertEquals(skus.length, new HashSet<>(transactionIds.values()).size());
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
