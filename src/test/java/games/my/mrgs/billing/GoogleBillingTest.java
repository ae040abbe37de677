/*
 * Robolectric tests of the SDK's billing for the "google" store, with StandIn holding consumables,
 * a non-consumable and two subscriptions priced in micros of USD, and recording the old purchase
 * token of a subscription change. Most tests load the five known products, buy through
 * MRGSBilling, and follow the recording delegate's answers and the BankCheckReceipt requests the
 * server received.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.billingclient.api.StandIn;

import games.my.mrgs.MRGSUsers;
import games.my.mrgs.TestSdk;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;

import server.ServerStandIn;

public class GoogleBillingTest extends BillingTestCase {
    @Before
    public void setUp() {
        StandIn.reset();
        StandIn.addProduct("coins", "inapp", "Coins", "100 coins", 990_000, "USD");
        StandIn.addProduct("gems", "inapp", "Gems", "10 gems", 990_000, "USD");
        StandIn.addProduct("sword", "inapp", "Sword", "A sword", 1_990_000, "USD");
        StandIn.addProduct("vip", "subs", "VIP", "Monthly", 4_990_000, "USD");
        StandIn.addProduct("vip2", "subs", "VIP+", "Monthly", 9_990_000, "USD");
        start("google");
    }

    private void loadProducts() {
        MRGSBankProductsRequest request = new MRGSBankProductsRequest();
        request.add(Arrays.asList("coins", "gems", "unknown"), "cons");
        request.add("sword", "noncons");
        request.add(Arrays.asList("vip", "vip2"), "subs");
        billing.requestProductsInfo(request);
        MRGSBankProductsResponse response = delegate.await("products");
        // Five of the six skus are known; "unknown" is not counted as valid.
        assertEquals(5, response.getValidItems().size());
    }

    @Test
    public void availabilityAnswersOnceConnected() {
        boolean[] available = new boolean[1];
        billing.isBillingAvailable(activity, value -> available[0] = value);
        // The answer arrives asynchronously, so the test polls until it is true.
        TestSdk.await(() -> available[0]);
        assertEquals("google", billing.getBillingName());
    }

    @Test
    public void productsAreLoadedAndEmptyRequestFails() {
        loadProducts();
        MRGSBillingProduct coins = billing.getProductInfo("coins");
        assertEquals("Coins", coins.getTitle());
        // 990000 micros divided by a million gives 0.99, followed by the currency code.
        assertEquals("0.99 USD", coins.getPrice());
        billing.requestProductsInfo(new MRGSBankProductsRequest());
        MRGSBankProductsResponse error = delegate.await("productsError");
        assertEquals(3, error.getError().getErrorCode());
    }

    @Test
    public void unpaidPurchaseIsCancelledAndNoUserFails() {
        loadProducts();
        billing.buyItem("coins", "payload-1");
        // An unpaid purchase ends as cancelled with its product id; with no current user it fails
        // with code 2, and no receipt reaches the server.
        MRGSBankPurchaseResult cancelled = delegate.await("cancelled");
        assertEquals("coins", cancelled.getProductId());
        MRGSUsers.getInstance().setCurrentUserId(null);
        billing.buyItem("coins");
        assertEquals(2, delegate.<MRGSBankPurchaseResult>await("failed").getError().getErrorCode());
        assertTrue(server.requests("BankCheckReceipt").isEmpty());
    }

    @Test
    public void paidPurchaseIsValidatedConsumedAndRecorded() throws Exception {
        loadProducts();
        StandIn.setPaid(true);
        billing.buyItem("coins", "payload-1");
        MRGSBankPurchaseResult result = delegate.await("success");
        assertEquals("payload-1", result.getDeveloperPayload());
        ServerStandIn.Request check = server.requests("BankCheckReceipt").get(0);
        // The query parameter sq carries the sku, and the body carries the purchase's transaction
        // id and the current user id.
        assertEquals("coins", check.query.get("sq"));
        assertTrue(check.body.contains(result.getTransaction().getTransactionId()));
        assertTrue(check.body.contains("\"userId\":\"user-1\""));
        // Consumed: a restore finds nothing and completes at once.
        billing.restoreTransaction();
        delegate.await("restored");
        assertEquals(1, server.requests("BankCheckReceipt").size());
    }

    @Test
    public void refusedReceiptFailsAndLongPayloadIsRefused() {
        loadProducts();
        StandIn.setPaid(true);
        server.refuse("sword");
        billing.buyItem("sword");
        MRGSBankPurchaseResult failed = delegate.await("failed");
        assertTrue(failed.getError().getErrorText().startsWith("[SrvAns]"));
        char[] payload = new char[256];
        Arrays.fill(payload, 'p');
        billing.buyItem("coins", new String(payload));
        // A payload of 256 characters is refused with error code 1.
        assertEquals(1, delegate.<MRGSBankPurchaseResult>await("failed").getError().getErrorCode());
    }

    @Test
    public void restoreRevalidatesEachOwnedAndAnswersValidatedFromStorage() {
        loadProducts();
        StandIn.setPaid(true);
        billing.buyItem("sword", "p-sword");
        delegate.await("success");
        // The sword was bought and checked first; coins and gems are now bought with refused
        // receipts, so they stay owned.
        buyRefused("coins", "gems");
        billing.restoreTransaction();
        // The acknowledged sword was validated before: answered from storage, not sent again.
        awaitEachSucceeds("sword", "coins", "gems");
        delegate.await("restored");
        // Five checks: the sword once, the two refused ones, and one more each for coins and gems
        // on restore; the sword adds none.
        assertEquals(5, server.requests("BankCheckReceipt").size());
        // The consumables are gone.
        billing.restoreTransaction();
        // Only the sword is still owned, and it is answered from storage again without another
        // check.
        assertEquals("sword", delegate.<MRGSBankPurchaseResult>await("success").getProductId());
        delegate.await("restored");
        assertEquals(5, server.requests("BankCheckReceipt").size());
    }

    @Test
    public void subscriptionChangeUsesOldPurchaseToken() {
        loadProducts();
        StandIn.setPaid(true);
        billing.buyItem("vip");
        delegate.await("success");
        // A plain purchase passes no old token; naming "vip" as the old subscription makes the
        // change to "vip2" carry a token.
        assertEquals(null, StandIn.lastOldPurchaseToken());
        MRGSBankPurchaseRequest change = new MRGSBankPurchaseRequest("vip2");
        change.setOldSubscriptionId("vip");
        billing.buyItem(change);
        delegate.await("success");
        assertTrue(StandIn.lastOldPurchaseToken() != null);
    }

    @Test
    public void storePagesOpenInPlayStore() {
        billing.openSubscriptionManager(activity);
        assertEquals("https://play.google.com/store/account/subscriptions?package=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
        billing.redeemPromoCode("CODE1");
        // Both pages open through Play Store web addresses, the first keyed by the app's package
        // name and the second by the promo code.
        assertEquals("https://play.google.com/redeem?code=CODE1", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
