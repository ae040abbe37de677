/*
 * Robolectric tests of the SDK's billing for the "amazon" store, with StandIn holding a
 * consumable, an entitled product and a subscription and deciding whether a purchase is paid. Most
 * tests load products, buy through MRGSBilling and wait on the recording delegate. They then check
 * its answers and the BankCheckReceipt requests the server received.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.amazon.device.iap.StandIn;
import com.amazon.device.iap.model.ProductType;

import games.my.mrgs.MRGSUsers;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;

// Instrumented so that the backend reads the time from Robolectric's clock.
@Config(instrumentedPackages = "games.my.mrgs.billing")
public class AmazonBillingTest extends BillingTestCase {
    @Before
    public void setUp() {
        StandIn.reset();
        StandIn.addProduct("coins", ProductType.CONSUMABLE, "Coins", "100 coins", "$0.99");
        StandIn.addProduct("sword", ProductType.ENTITLED, "Sword", "A sword", "$1.99");
        StandIn.addProduct("vip", ProductType.SUBSCRIPTION, "VIP", "Monthly", "$4.99");
        start("amazon");
    }

    /**
     * Asks every sku under the "cons" type and waits for the products answer; the store's own type
     * still decides the reported type, as sword and vip show.
     */
    private MRGSBankProductsResponse load(String... skus) {
        MRGSBankProductsRequest request = new MRGSBankProductsRequest();
        request.add(Arrays.asList(skus), "cons");
        billing.requestProductsInfo(request);
        return delegate.await("products");
    }

    @Test
    public void availableWithTheService() {
        boolean[] available = new boolean[1];
        billing.isBillingAvailable(activity, value -> available[0] = value);
        assertTrue(available[0]);
        assertEquals("amazon", billing.getBillingName());
    }

    @Test
    public void productsComeTypedAndCachedForFiveMinutes() {
        MRGSBankProductsResponse response = load("sword", "vip", "unknown");
        // Two of the three skus are known, so "unknown" is the one invalid item; the entitled
        // sword maps to "noncons" and the subscription to "subs".
        assertEquals(2, response.getValidItems().size());
        assertEquals(Arrays.asList("unknown"), response.getInvalidItems());
        assertEquals("noncons", billing.getProductInfo("sword").getType());
        assertEquals("subs", billing.getProductInfo("vip").getType());
        // The store's catalogue changes; a request within five minutes is answered from the cache.
        StandIn.addProduct("vip", ProductType.SUBSCRIPTION, "VIP+", "Monthly", "$5.99");
        load("vip");
        assertEquals("VIP", billing.getProductInfo("vip").getTitle());
        // Advancing the Robolectric clock six minutes passes the five-minute window, so the next
        // load reaches the store and sees the new title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        load("vip");
        assertEquals("VIP+", billing.getProductInfo("vip").getTitle());
        billing.requestProductsInfo(new MRGSBankProductsRequest());
        // A request with no products answers productsError with code 3.
        assertEquals(3, delegate.<MRGSBankProductsResponse>await("productsError").getError().getErrorCode());
    }

    @Test
    public void unpaidFailsAndNoUserFails() {
        load("coins");
        billing.buyItem("coins");
        // An unpaid purchase ends as failed with code 3 rather than cancelled; with no current
        // user the code is 2, and neither case sends a receipt to the server.
        assertEquals(3, delegate.<MRGSBankPurchaseResult>await("failed").getError().getErrorCode());
        MRGSUsers.getInstance().setCurrentUserId(null);
        billing.buyItem("coins");
        assertEquals(2, delegate.<MRGSBankPurchaseResult>await("failed").getError().getErrorCode());
        assertTrue(server.requests("BankCheckReceipt").isEmpty());
    }

    @Test
    public void paidReceiptIsCheckedAndFulfilled() {
        load("coins");
        StandIn.setPaid(true);
        billing.buyItem("coins", "payload-1");
        MRGSBankPurchaseResult result = delegate.await("success");
        assertEquals("payload-1", result.getDeveloperPayload());
        String body = server.requests("BankCheckReceipt").get(0).body;
        // The receipt check carries the store's transaction id and the current user id.
        assertTrue(body.contains("\"transactionId\":\"" + result.getTransaction().getTransactionId() + "\""));
        assertTrue(body.contains("\"userId\":\"user-1\""));
        // Fulfilled, so the store owns nothing: a restore completes at once.
        billing.restoreTransaction();
        delegate.await("restored");
        assertEquals(1, server.requests("BankCheckReceipt").size());
    }

    @Test
    public void refusedReceiptFails() {
        load("sword");
        StandIn.setPaid(true);
        // The server refuses receipts for this sku, and the failure text then starts with the
        // "[SrvAns]" prefix.
        server.refuse("sword");
        billing.buyItem("sword");
        assertTrue(delegate.<MRGSBankPurchaseResult>await("failed").getError().getErrorText().startsWith("[SrvAns]"));
    }

    @Test
    public void restoreChecksUnverifiedReceiptsAgain() {
        load("coins", "sword");
        StandIn.setPaid(true);
        // Changes the server's next answer so that the coins check fails and its receipt stays
        // unverified.
        server.answerNext(500, 1);
        billing.buyItem("coins");
        String receipt = delegate.<MRGSBankPurchaseResult>await("failed").getTransaction().getTransactionId();
        billing.buyItem("sword");
        delegate.await("success");
        billing.restoreTransaction();
        // The coins receipt is checked again; the verified sword is not, then or later.
        assertEquals(receipt, delegate.<MRGSBankPurchaseResult>await("success").getTransaction().getTransactionId());
        delegate.await("restored");
        billing.restoreTransaction();
        delegate.await("restored");
        // Three checks in all: the failed coins check, the sword check, and the coins check again
        // on the first restore; the second restore sends none.
        assertEquals(3, server.requests("BankCheckReceipt").size());
    }

    @Test
    public void subscriptionManagerOpensMembershipsPage() {
        billing.openSubscriptionManager(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The memberships page opens as a view intent on that fixed address.
        assertEquals("https://www.amazon.com/yourmembershipsandsubscriptions", intent.getDataString());
    }
}
