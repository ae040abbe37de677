/*
 * Checks the "onestore" billing against StandIn. Setup resets StandIn and fills it with two inapp
 * products and one auto product priced in KRW, then starts the billing and waits until it reports
 * itself available. Tests cover availability, product loading, the cancel and failure paths, and
 * how paid purchases pass the server's BankCheckReceipt check. Checked coins are consumed, while
 * the vip subscription stays and is answered again on restore without a new check. Receipts the
 * server refuses stay owned and are checked again on the next restore. Counts of BankCheckReceipt
 * requests show which purchases were checked each time.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gaa.sdk.iap.StandIn;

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

public class OneStoreBillingTest extends BillingTestCase {
    @Before
    public void setUp() {
        StandIn.reset();
        StandIn.addProduct("coins", "inapp", "Coins", 1_000_000_000, "KRW");
        StandIn.addProduct("gems", "inapp", "Gems", 1_000_000_000, "KRW");
        StandIn.addProduct("vip", "auto", "VIP", 5_000_000_000L, "KRW");
        start("onestore");
        // Waits for availability so every test starts with the store connected.
        TestSdk.await(() -> billing.isBillingAvailable(activity));
    }

    private MRGSBankProductsResponse loadProducts() {
        MRGSBankProductsRequest request = new MRGSBankProductsRequest();
        // The types given here do not decide the result: coins comes back as cons and vip as subs
        // from the types StandIn holds.
        request.add(Arrays.asList("coins", "gems", "unknown"), "cons");
        request.add("vip", "subs");
        billing.requestProductsInfo(request);
        return delegate.await("products");
    }

    @Test
    public void availabilityAnswersTrueOnceConnected() {
        boolean[] available = new boolean[1];
        billing.isBillingAvailable(activity, value -> available[0] = value);
        assertTrue(available[0]);
        assertEquals("onestore", billing.getBillingName());
    }

    @Test
    public void productsTakeTheirTypeFromTheStoreAndEmptyRequestFails() {
        MRGSBankProductsResponse response = loadProducts();
        // Three valid items are coins, gems and vip; only unknown is invalid.
        assertEquals(3, response.getValidItems().size());
        assertEquals(Collections.singletonList("unknown"), response.getInvalidItems());
        assertEquals("cons", billing.getProductInfo("coins").getType());
        assertEquals("subs", billing.getProductInfo("vip").getType());
        // An empty request fails as productsError with code 3.
        billing.requestProductsInfo(new MRGSBankProductsRequest());
        assertEquals(3, delegate.<MRGSBankProductsResponse>await("productsError").getError().getErrorCode());
    }

    @Test
    public void unpaidPurchaseIsCancelledAndNoUserFails() {
        loadProducts();
        // A receipt answer that names no product, before any purchase, is still reported.
        ((OnPurchaseValidationListener) billing).requestFail(-1, "timeout", null, null);
        assertEquals(-1, delegate.<MRGSBankPurchaseResult>await("failed").getError().getErrorCode());
        // StandIn is not set to paid, so the purchase is cancelled; a null payload is allowed.
        billing.buyItem("coins", null);
        assertEquals("coins", delegate.<MRGSBankPurchaseResult>await("cancelled").getProductId());
        // With no current user the purchase fails with code 2, and no receipt check is ever sent.
        MRGSUsers.getInstance().setCurrentUserId(null);
        billing.buyItem("coins");
        assertEquals(2, delegate.<MRGSBankPurchaseResult>await("failed").getError().getErrorCode());
        assertTrue(server.requests("BankCheckReceipt").isEmpty());
    }

    @Test
    public void paidConsumableIsCheckedAndConsumedSubscriptionAcknowledged() {
        loadProducts();
        // From here on StandIn completes purchases as paid.
        StandIn.setPaid(true);
        billing.buyItem("coins", "payload-1");
        MRGSBankPurchaseResult coins = delegate.await("success");
        assertEquals("payload-1", coins.getDeveloperPayload());
        // The first receipt check's JSON body carries the purchase's transaction id and the user
        // id.
        String body = server.requests("BankCheckReceipt").get(0).body;
        assertTrue(body.contains(coins.getTransaction().getTransactionId()));
        assertTrue(body.contains("\"userId\":\"user-1\""));
        billing.buyItem("vip");
        assertEquals("vip", delegate.<MRGSBankPurchaseResult>await("success").getProductId());
        // Consumed coins are gone; the acknowledged vip is answered without a new check.
        billing.restoreTransaction();
        assertEquals("vip", delegate.<MRGSBankPurchaseResult>await("success").getProductId());
        delegate.await("restored");
        // Two checks in all, one per purchase; the vip restore added none.
        assertEquals(2, server.requests("BankCheckReceipt").size());
    }

    @Test
    public void refusedReceiptsStayOwnedAndRestoreChecksEachAgain() {
        loadProducts();
        StandIn.setPaid(true);
        // Checks for coins and vip are refused, and their failures carry text starting "[SrvAns]".
        server.refuse("coins");
        server.refuse("vip");
        billing.buyItem("coins", "p-coins");
        assertTrue(delegate.<MRGSBankPurchaseResult>await("failed").getError().getErrorText().startsWith("[SrvAns]"));
        billing.buyItem("vip", "p-vip");
        delegate.await("failed");
        // Another product bought leaves the refused ones unconsumed and unacknowledged.
        billing.buyItem("gems", "p-gems");
        awaitEachSucceeds("gems");
        server.acceptAll();
        billing.restoreTransaction();
        awaitEachSucceeds("coins", "vip");
        delegate.await("restored");
        // Five checks: coins, vip and gems once each when bought, then coins and vip again on
        // restore, once the server accepts all.
        assertEquals(5, server.requests("BankCheckReceipt").size());
        // The coins are consumed; the vip is answered without a new check.
        billing.restoreTransaction();
        assertEquals("vip", delegate.<MRGSBankPurchaseResult>await("success").getProductId());
        delegate.await("restored");
        // Still five: the consumed coins are not restored and vip needs no check.
        assertEquals(5, server.requests("BankCheckReceipt").size());
    }
}
