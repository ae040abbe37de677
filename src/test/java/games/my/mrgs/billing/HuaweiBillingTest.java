/*
 * Robolectric tests of the SDK's billing for the "huawei" store, with StandIn holding products of
 * three price types and deciding whether a purchase is paid. A purchase here starts
 * HuaweiBillingProxyActivity, so the overridden buy runs that activity to carry the purchase
 * through. Results then come to the recording delegate from BillingTestCase, and receipts show up
 * as BankCheckReceipt requests on the server.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.huawei.hms.iap.IapClient.PriceType;
import com.huawei.hms.iap.StandIn;
import com.huawei.hms.iap.entity.PurchaseResultInfo;

import games.my.mrgs.MRGSUsers;
import games.my.mrgs.TestSdk;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;
import games.my.mrgs.billing.internal.huawei.HuaweiBillingProxyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.Arrays;

import server.ServerStandIn;

public class HuaweiBillingTest extends BillingTestCase {
    @Before
    public void setUp() {
        StandIn.reset();
        StandIn.addProduct("coins", PriceType.IN_APP_CONSUMABLE, "Coins", "100 coins", 990_000, "USD");
        StandIn.addProduct("gems", PriceType.IN_APP_CONSUMABLE, "Gems", "10 gems", 990_000, "USD");
        StandIn.addProduct("sword", PriceType.IN_APP_NONCONSUMABLE, "Sword", "A sword", 1_990_000, "USD");
        StandIn.addProduct("vip", PriceType.IN_APP_SUBSCRIPTION, "VIP", "Monthly", 4_990_000, "USD");
        start("huawei");
    }

    private void loadProducts() {
        MRGSBankProductsRequest request = new MRGSBankProductsRequest();
        request.add(Arrays.asList("coins", "gems", "unknown"), "cons");
        request.add("sword", "noncons");
        request.add("vip", "subs");
        billing.requestProductsInfo(request);
        MRGSBankProductsResponse response = delegate.await("products");
        assertEquals(4, response.getValidItems().size());
        // Four of the five skus are found; only "unknown" is invalid.
        assertEquals(Arrays.asList("unknown"), response.getInvalidItems());
    }

    /** Plays the system's part: runs the proxy activity the purchase started. */
    @Override
    protected void buy(String sku, String payload) {
        billing.buyItem(sku, payload);
        Intent[] started = new Intent[1];
        // Polls until the purchase has started an activity, then checks that it is the proxy
        // activity before building it with the same intent.
        TestSdk.await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(HuaweiBillingProxyActivity.class.getName(), started[0].getComponent().getClassName());
        // setup() runs the proxy activity from creation to resume, playing the part the system
        // would.
        Robolectric.buildActivity(HuaweiBillingProxyActivity.class, started[0]).setup();
    }

    @Test
    public void availabilityAnswersTrue() {
        boolean[] available = new boolean[1];
        billing.isBillingAvailable(activity, value -> available[0] = value);
        TestSdk.await(() -> available[0]);
        assertEquals("huawei", billing.getBillingName());
    }

    @Test
    public void productsAreAskedPerTypeAndEmptyRequestFails() {
        loadProducts();
        assertEquals("Coins", billing.getProductInfo("coins").getTitle());
        // A product asked under another type than the store's is not found.
        MRGSBankProductsRequest request = new MRGSBankProductsRequest();
        // The store matches the requested type: vip, a subscription, asked as "cons" comes back
        // invalid; an empty request then answers productsError with code 3.
        request.add("vip", "cons");
        billing.requestProductsInfo(request);
        assertEquals(Arrays.asList("vip"), delegate.<MRGSBankProductsResponse>await("products").getInvalidItems());
        billing.requestProductsInfo(new MRGSBankProductsRequest());
        assertEquals(3, delegate.<MRGSBankProductsResponse>await("productsError").getError().getErrorCode());
    }

    @Test
    public void unpaidPurchaseIsCancelledAndNoUserFails() {
        loadProducts();
        buy("coins", "payload-1");
        // The unpaid purchase goes through the proxy activity and ends as cancelled; the no-user
        // attempt fails with code 2 and sends no receipt.
        assertEquals("coins", delegate.<MRGSBankPurchaseResult>await("cancelled").getProductId());
        MRGSUsers.getInstance().setCurrentUserId(null);
        billing.buyItem("coins");
        assertEquals(2, delegate.<MRGSBankPurchaseResult>await("failed").getError().getErrorCode());
        assertTrue(server.requests("BankCheckReceipt").isEmpty());
    }

    @Test
    public void paidConsumableIsCheckedThenConsumed() {
        loadProducts();
        StandIn.setPaid(true);
        buy("coins", "payload-1");
        MRGSBankPurchaseResult result = delegate.await("success");
        assertEquals("payload-1", result.getDeveloperPayload());
        ServerStandIn.Request check = server.requests("BankCheckReceipt").get(0);
        // sq carries the sku, and the body carries the transaction id.
        assertEquals("coins", check.query.get("sq"));
        assertTrue(check.body.contains(result.getTransaction().getTransactionId()));
        // Consumed: a restore finds nothing owned.
        billing.restoreTransaction();
        delegate.await("restored");
    }

    @Test
    public void refusedReceiptFails() {
        loadProducts();
        StandIn.setPaid(true);
        server.refuse("sword");
        // A null payload still reaches the server check, whose refusal fails the purchase with the
        // "[SrvAns]" prefix.
        buy("sword", null);
        assertTrue(delegate.<MRGSBankPurchaseResult>await("failed").getError().getErrorText().startsWith("[SrvAns]"));
    }

    @Test
    public void restoreChecksEachOwnedAndAnswersVerifiedWithoutSendingAgain() {
        loadProducts();
        StandIn.setPaid(true);
        buy("sword", "p-sword");
        delegate.await("success");
        buyRefused("coins", "gems");
        billing.restoreTransaction();
        awaitEachSucceeds("sword", "coins", "gems");
        delegate.await("restored");
        // Five checks: the sword once, the two refused ones, and one more each for coins and gems
        // on restore; the verified sword is answered without a new check.
        assertEquals(5, server.requests("BankCheckReceipt").size());
        // The consumables are gone.
        billing.restoreTransaction();
        // Only the sword remains owned, and it is answered again without a check.
        assertEquals("sword", delegate.<MRGSBankPurchaseResult>await("success").getProductId());
        delegate.await("restored");
        assertEquals(5, server.requests("BankCheckReceipt").size());
    }

    @Test
    public void pendingStateIsReportedPending() {
        loadProducts();
        PurchaseResultInfo info = new PurchaseResultInfo();
        // The purchase result is handed straight to the billing, skipping the proxy activity;
        // purchaseState 3 in the purchase data is reported as pending, with the orderId as the
        // transaction id.
        info.setInAppPurchaseData("{\"productId\":\"coins\",\"orderId\":\"o-1\",\"purchaseState\":3}");
        ((HuaweiBilling) billing).onPurchaseResult(0, info);
        assertEquals("o-1", delegate.<MRGSBankPurchaseResult>await("pending").getTransaction().getTransactionId());
    }
}
