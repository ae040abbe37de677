/*
 * Exercises the "samsung" billing. Setup resets StandIn with two items and one subscription priced
 * in USD, then starts the billing. loadProducts sends an empty request and expects all three
 * products back. Tests cover availability, a start with no operation mode, prices in micros,
 * cancel and failure codes, and paid purchases checked through the server's BankCheckReceipt and
 * then consumed. They also cover payment callbacks with no purchase under way, and purchases whose
 * checks fail or finish after their product left the catalogue. Such purchases stay owned in
 * StandIn until a restore checks them again.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.samsung.android.sdk.iap.lib.StandIn;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import games.my.mrgs.MRGSSettings;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.TestSdk;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import server.ServerStandIn;

public class SamsungBillingTest extends BillingTestCase {
    @Before
    public void setUp() {
        StandIn.reset();
        StandIn.addProduct("coins", "item", "Coins", "100 coins", 0.99, "USD");
        StandIn.addProduct("gems", "item", "Gems", "10 gems", 0.99, "USD");
        StandIn.addProduct("vip", "subscription", "VIP", "Monthly", 4.99, "USD");
        start("samsung");
    }

    private void loadProducts() {
        // Here an empty request yields the whole catalogue of three products.
        billing.requestProductsInfo(new MRGSBankProductsRequest());
        assertEquals(3, delegate.<MRGSBankProductsResponse>await("products").getValidItems().size());
    }

    @Test
    public void availabilityComesFromStoreAppCheck() {
        boolean[] available = new boolean[1];
        billing.isBillingAvailable(activity, value -> available[0] = value);
        assertTrue(available[0]);
        assertEquals("samsung", billing.getBillingName());
    }

    @Test
    public void startRefusesParamsWithoutMode() {
        MRGSSettings settings = new MRGSSettings("app-1", "secret-1").setBilling("samsung")
                .setSamsungBillingParams(new MRGSSamsungBillingParams().setOperationMode(null));
        // Params whose operation mode is null make MRGService.start throw NullPointerException.
        assertThrows(NullPointerException.class, () -> MRGService.start(RuntimeEnvironment.getApplication(), settings));
    }

    @Test
    public void productsComeInMicrosWithTypesAndStoreErrorFails() {
        loadProducts();
        MRGSBillingProduct coins = billing.getProductInfo("coins");
        // 0.99 USD becomes "990000": the price times 1,000,000, as a string.
        assertEquals("990000", coins.getPriceMicros());
        // Store type item maps to cons and subscription to subs.
        assertEquals("cons", coins.getType());
        assertEquals("subs", billing.getProductInfo("vip").getType());
        // The store's error code -1001 is passed unchanged to productsError.
        StandIn.failNextProducts(-1001);
        billing.requestProductsInfo(new MRGSBankProductsRequest());
        assertEquals(-1001, delegate.<MRGSBankProductsResponse>await("productsError").getError().getErrorCode());
    }

    @Test
    public void unpaidIsCancelledUnknownSkuAndNoUserFail() {
        loadProducts();
        billing.buyItem("coins", "payload-1");
        MRGSBankPurchaseResult cancelled = delegate.await("cancelled");
        assertEquals("coins", cancelled.getProductId());
        assertEquals("payload-1", cancelled.getDeveloperPayload());
        // An unknown SKU fails with code 3, and with no current user the purchase fails with code
        // 2; neither sends a receipt check.
        billing.buyItem("unknown");
        assertEquals(3, delegate.<MRGSBankPurchaseResult>await("failed").getError().getErrorCode());
        MRGSUsers.getInstance().setCurrentUserId(null);
        billing.buyItem("coins");
        assertEquals(2, delegate.<MRGSBankPurchaseResult>await("failed").getError().getErrorCode());
        assertTrue(server.requests("BankCheckReceipt").isEmpty());
    }

    @Test
    public void paidPurchaseIsCheckedAndConsumed() {
        loadProducts();
        StandIn.setPaid(true);
        billing.buyItem("coins", "payload-1");
        MRGSBankPurchaseResult result = delegate.await("success");
        assertEquals("payload-1", result.getDeveloperPayload());
        ServerStandIn.Request check = server.requests("BankCheckReceipt").get(0);
        // The check carries the SKU in its query under "sq" and the transaction id and raw
        // purchase result in its body.
        assertEquals("coins", check.query.get("sq"));
        assertTrue(check.body.contains(result.getTransaction().getTransactionId()));
        assertTrue(check.body.contains(result.getTransaction().getRawPurchaseResult()));
        // Consumption follows the success call, so the test waits until StandIn owns nothing.
        TestSdk.await(() -> StandIn.owned().isEmpty());
    }

    @Test
    public void paymentWithoutPurchaseFailsOnceAndOneWithoutBuyIsFoundByItsItem() {
        loadProducts();
        SamsungBilling samsung = (SamsungBilling) billing;
        // A payment report with no purchase fails once. A later one naming coins succeeds without
        // any buyItem, as the product is found from its item id.
        samsung.onPayment(new ErrorVo(0, ""), null);
        delegate.await("failed");
        samsung.onPayment(new ErrorVo(0, ""), new PurchaseVo("pay-1", "purchase-1", null, "coins"));
        assertEquals("coins", delegate.<MRGSBankPurchaseResult>await("success").getProductId());
    }

    @Test
    public void checkedPurchaseGoneFromCatalogueStaysOwnedForRestore() throws InterruptedException {
        loadProducts();
        StandIn.setPaid(true);
        // Each server answer is delayed by 300 ms so the catalogue can change while the coins
        // check is in flight.
        server.setDelayMillis(300);
        billing.buyItem("coins", "p-coins");
        TestSdk.await(() -> !server.requests("BankCheckReceipt").isEmpty());
        // Removing coins and reloading leaves two products, so coins is gone from the catalogue
        // when its check returns.
        ProductVo coins = StandIn.products().remove("coins");
        billing.requestProductsInfo(new MRGSBankProductsRequest());
        assertEquals(2, delegate.<MRGSBankProductsResponse>await("products").getValidItems().size());
        // Sleeping past the 300 ms delay and draining the main looper lets the delayed answer be
        // handled; coins must still be owned afterwards.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, StandIn.owned().size());
        server.setDelayMillis(0);
        // With coins back in the catalogue and reloaded, restore can check it and consume it.
        StandIn.products().put("coins", coins);
        loadProducts();
        billing.restoreTransaction();
        awaitEachSucceeds("coins");
        TestSdk.await(() -> StandIn.owned().isEmpty());
    }

    @Test
    public void refusedReceiptsFailAndRestoreChecksEachAgain() {
        loadProducts();
        StandIn.setPaid(true);
        // Only a live purchase sends verifyUrl, so the restore's checks are accepted.
        server.refuse("verifyUrl");
        billing.buyItem("coins", "p-coins");
        assertTrue(delegate.<MRGSBankPurchaseResult>await("failed").getError().getErrorText().startsWith("[SrvAns]"));
        billing.buyItem("gems", "p-gems");
        delegate.await("failed");
        billing.restoreTransaction();
        awaitEachSucceeds("coins", "gems");
        // Four checks: coins and gems once each when bought and refused, then once each on
        // restore.
        assertEquals(4, server.requests("BankCheckReceipt").size());
        TestSdk.await(() -> StandIn.owned().isEmpty());
    }
}
