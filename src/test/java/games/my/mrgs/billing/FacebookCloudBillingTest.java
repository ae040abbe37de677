/*
 * Robolectric tests of the SDK's billing for the "facebook-cloud" store, with StandIn holding
 * three products priced in micros of USD and deciding whether a purchase is paid. Tests buy
 * through MRGSBilling, wait on the recording delegate from BillingTestCase and count the
 * BankCheckReceipt requests the server received.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.gamingservices.cloudgaming.StandIn;

import games.my.mrgs.MRGSUsers;
import games.my.mrgs.TestSdk;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;
import java.util.Collections;

public class FacebookCloudBillingTest extends BillingTestCase {
    @Before
    public void setUp() {
        StandIn.reset();
        StandIn.addProduct("coins", "Coins", "100 coins", 990_000, "USD");
        StandIn.addProduct("gems", "Gems", "10 gems", 1_990_000, "USD");
        StandIn.addProduct("vip", "VIP", "Monthly", 4_990_000, "USD");
        start("facebook-cloud");
    }

    private MRGSBankProductsResponse loadProducts() {
        MRGSBankProductsRequest request = new MRGSBankProductsRequest();
        request.add(Arrays.asList("coins", "unknown"), "cons");
        // The subscription is asked as "VIP" while the product was added as "vip", yet the test
        // expects it among the valid items.
        request.add("VIP", "subs");
        billing.requestProductsInfo(request);
        return delegate.await("products");
    }

    @Test
    public void availableWhenLibraryIsReady() {
        boolean[] available = new boolean[1];
        billing.isBillingAvailable(activity, value -> available[0] = value);
        // The answer comes asynchronously, so the test polls until it arrives before asking the
        // synchronous form.
        TestSdk.await(() -> available[0]);
        assertTrue(billing.isBillingAvailable(activity));
    }

    @Test
    public void requestedProductsLoadAndUnknownFails() {
        MRGSBankProductsResponse response = loadProducts();
        assertEquals(2, response.getValidItems().size());
        assertEquals(Collections.singletonList("unknown"), response.getInvalidItems());
        // 990000 micros divided by a million gives 0.99, shown before the currency code; gems was
        // never requested, so it has no product info.
        assertEquals("0.99 USD", billing.getProductInfo("coins").getPrice());
        assertEquals(null, billing.getProductInfo("gems"));
    }

    @Test
    public void unpaidPurchaseIsCancelledAndNoUserFails() {
        loadProducts();
        billing.buyItem("coins", "payload-1");
        // An unpaid purchase is cancelled and keeps its payload; with no current user it fails
        // with code 2, and no receipt reaches the server.
        assertEquals("payload-1", delegate.<MRGSBankPurchaseResult>await("cancelled").getDeveloperPayload());
        MRGSUsers.getInstance().setCurrentUserId(null);
        billing.buyItem("coins");
        assertEquals(2, delegate.<MRGSBankPurchaseResult>await("failed").getError().getErrorCode());
        assertTrue(server.requests("BankCheckReceipt").isEmpty());
    }

    @Test
    public void paidPurchaseIsValidatedThenConsumed() {
        loadProducts();
        StandIn.setPaid(true);
        billing.buyItem("coins", "payload-1");
        MRGSBankPurchaseResult result = delegate.await("success");
        assertEquals("payload-1", result.getDeveloperPayload());
        String body = server.requests("BankCheckReceipt").get(0).body;
        // The receipt check carries the purchase signature and the current user id.
        assertTrue(body.contains(result.getTransaction().getSignature()));
        assertTrue(body.contains("\"userId\":\"user-1\""));
        // Consumed: a restore finds nothing to check.
        billing.restoreTransaction();
        delegate.await("restored");
        assertEquals(1, server.requests("BankCheckReceipt").size());
    }

    @Test
    public void refusedReceiptFails() {
        loadProducts();
        StandIn.setPaid(true);
        // Here the server's refusal is keyed on the payload rather than the sku.
        server.refuse("payload-2");
        billing.buyItem("coins", "payload-2");
        assertTrue(delegate.<MRGSBankPurchaseResult>await("failed").getError().getErrorText().startsWith("[SrvAns]"));
    }

    @Test
    public void restoreChecksEachUnconsumedPurchaseAgain() {
        MRGSBankProductsRequest request = new MRGSBankProductsRequest();
        request.add(Arrays.asList("coins", "gems"), "cons");
        billing.requestProductsInfo(request);
        delegate.await("products");
        StandIn.setPaid(true);
        buyRefused("coins", "gems");
        billing.restoreTransaction();
        awaitEachSucceeds("coins", "gems");
        delegate.await("restored");
        // Four checks: the two refused ones while buying, and one more for each purchase on
        // restore, after which both are consumed.
        assertEquals(4, server.requests("BankCheckReceipt").size());
        // Both consumed: nothing is left to check.
        billing.restoreTransaction();
        delegate.await("restored");
        assertEquals(4, server.requests("BankCheckReceipt").size());
    }
}
