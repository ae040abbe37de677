/*
 * Drives the "my-games" billing through product loading, purchases made on its shop screen, and
 * the errors it reports for a bad payload or SKU. Setup registers two products, coins and vip, on
 * the server. loadProducts asks for three names, so each test starts with two valid items and
 * "unknown" listed as invalid. buyOnShopScreen acts as the shop page would: it builds the screen
 * the purchase started, reads the link its web view loaded, and fetches that link without
 * following redirects. It then hands the Location answer back to the web view's client. Each test
 * reads the delegate's calls in order through await.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import games.my.mrgs.MRGS;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;
import games.my.mrgs.billing.internal.mygames.BillingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class MyGamesBillingTest extends BillingTestCase {
    @Before
    public void setUp() {
        start("my-games");
        server.addMyGamesProduct("coins", "Coins", "0.99", "USD");
        server.addMyGamesProduct("vip", "VIP", "4.99", "USD");
    }

    private void loadProducts() {
        MRGSBankProductsRequest request = new MRGSBankProductsRequest();
        // coins and unknown are asked for as cons and vip as subs; unknown is not on the server,
        // so it returns in the invalid list.
        request.add(Arrays.asList("coins", "unknown"), "cons");
        request.add("vip", "subs");
        billing.requestProductsInfo(request);
        // await returns the argument of the next delegate call and fails if that call is not named
        // "products".
        MRGSBankProductsResponse response = delegate.await("products");
        assertEquals(2, response.getValidItems().size());
        assertEquals(Arrays.asList("unknown"), response.getInvalidItems());
    }

    /**
     * Buys on the shop screen and follows the shop page's answer back into the screen, as its web
     * view would; returns the market link the screen opened.
     */
    private String buyOnShopScreen(String sku, String payload) throws Exception {
        billing.buyItem(sku, payload);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Robolectric only records the started intent, so the screen is built from it here.
        ViewGroup content = Robolectric.buildActivity(BillingActivity.class, intent).setup().get()
                .findViewById(android.R.id.content);
        WebView webView = (WebView) content.getChildAt(0);
        String link = shadowOf(webView).getLastLoadedUrl();
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        // Redirects stay off so the server's answer is read from the Location header rather than
        // followed.
        connection.setInstanceFollowRedirects(false);
        String back = connection.getHeaderField("Location");
        // Feeds the redirect target to the screen's client as if the page had navigated there; the
        // shop answer set on the server decides which delegate call follows.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, back);
        return link;
    }

    @Test
    public void availableAndProductsLoadedOrFailed() {
        // A one-slot array lets the lambda write the answer; asserting right after relies on the
        // callback having already run.
        boolean[] available = new boolean[1];
        billing.isBillingAvailable(activity, value -> available[0] = value);
        assertTrue(available[0]);
        loadProducts();
        // Only the next request answers 500, so the following product request is reported as
        // productsError.
        server.answerNext(500, 1);
        billing.requestProductsInfo(new MRGSBankProductsRequest("coins", "cons"));
        delegate.await("productsError");
    }

    @Test
    public void unpaidShopCancelsAndLinkCarriesSignedParams() throws Exception {
        loadProducts();
        String link = buyOnShopScreen("coins", "payload-1");
        // With no shop answer set on the server, the purchase ends as cancelled.
        delegate.await("cancelled");
        Uri uri = Uri.parse(link);
        assertEquals("coins", uri.getQueryParameter("sku"));
        assertEquals("app-1", uri.getQueryParameter("appId"));
        assertEquals("user-1", uri.getQueryParameter("userId"));
        assertEquals("payload-1", uri.getQueryParameter("developerPayload"));
        // The signed part is everything between '?' and "&hash=". For "?a=1&b=2&hash=H", it is
        // "a=1&b=2", and H must equal md5("a=1&b=2&&secret-1").
        String signed = link.substring(link.indexOf('?') + 1, link.indexOf("&hash="));
        assertEquals(MRGS.md5(signed + "&&secret-1"), uri.getQueryParameter("hash"));
    }

    @Test
    public void paidShopSucceedsWithOrderIdAndPendingIsReported() throws Exception {
        loadProducts();
        // The shop answer set here makes the redirect report success; it is switched to "pending"
        // for the second purchase.
        server.setShopAnswer("success");
        buyOnShopScreen("coins", "payload-1");
        MRGSBankPurchaseResult result = delegate.await("success");
        assertEquals("payload-1", result.getDeveloperPayload());
        assertEquals(36, result.getTransaction().getTransactionId().length());
        server.setShopAnswer("pending");
        // An empty payload is accepted, and the pending result still names the product.
        buyOnShopScreen("vip", "");
        assertEquals("vip", delegate.<MRGSBankPurchaseResult>await("pending").getProductId());
    }

    @Test
    public void longPayloadAndUnknownSkuFail() {
        loadProducts();
        // A 256-character payload is refused with error code 1; the unknown SKU, never valid,
        // gives code 3.
        char[] payload = new char[256];
        Arrays.fill(payload, 'p');
        billing.buyItem("coins", new String(payload));
        assertEquals(1, delegate.<MRGSBankPurchaseResult>await("failed").getError().getErrorCode());
        billing.buyItem("unknown");
        assertEquals(3, delegate.<MRGSBankPurchaseResult>await("failed").getError().getErrorCode());
    }
}
