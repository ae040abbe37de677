/*
 * Web screen for a MyGames shop purchase. It loads the market link built from the intent extras,
 * watches for navigation to RETURN_URL, turns its query into a response code and a purchase JSON,
 * sends these as a package-limited broadcast and closes. The reported flag makes sure exactly one
 * outcome leaves, because onDestroy sends a cancel only when nothing was sent before.
 */
package games.my.mrgs.billing.internal.mygames;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import games.my.mrgs.MRGS;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The shop screen: shows the product's shop page on the market link and reports the outcome when
 * the page returns to RETURN_URL with "status" success, pending or cancel (and "orderId"). Leaving
 * the screen otherwise is a cancel.
 */
public final class BillingActivity extends Activity {
    static final String RETURN_URL = "mrgs-mygames://purchase";

    /**
     * Set by send; onDestroy reads it to tell a reported outcome from the user leaving the screen.
     */
    private boolean reported;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras.getString("store_title") != null) {
            setTitle(extras.getString("store_title"));
        }
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView follow shop pages itself. The return URL is
                // intercepted and never loaded.
                if (!url.startsWith(RETURN_URL)) {
                    return false;
                }
                report(Uri.parse(url));
                return true;
            }
        });
        setContentView(webView);
        webView.loadUrl(BillingUtils.makeMarketLink(extras));
    }

    private void report(Uri uri) {
        String status = uri.getQueryParameter("status");
        if ("success".equals(status) || "pending".equals(status)) {
            Bundle extras = getIntent().getExtras();
            JSONObject purchase = new JSONObject();
            try {
                purchase.put("orderId", uri.getQueryParameter("orderId"))
                        .put("productId", extras.getString("sku"))
                        .put("purchaseState", "success".equals(status) ? 1 : 2)
                        .put("purchaseTime", MRGS.timeUnix())
                        .put("developerPayload", extras.getString("developer_payload"));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            ArrayList<String> purchases = new ArrayList<>();
            purchases.add(purchase.toString());
            send(0, null, purchases);
        } else if ("cancel".equals(status)) {
            send(1, "User cancelled", null);
        } else {
            // A missing or unknown status is reported as NO_CODE, so a URL without status gives
            // the message "Shop answered null".
            send(BillingHelper.NO_CODE, "Shop answered " + status, null);
        }
        // finish() leads to onDestroy, where reported is already true, so no second broadcast
        // follows.
        finish();
    }

    @Override
    protected void onDestroy() {
        if (!reported) {
            send(1, "Shop closed", null);
        }
        super.onDestroy();
    }

    private void send(int code, String message, ArrayList<String> purchases) {
        // The flag is set before the broadcast, so it is true by the time onDestroy runs.
        reported = true;
        // setPackage limits delivery to receivers in this app. Purchases stay null for cancels and
        // errors, and BillingHelper.retrievePurchases then returns null.
        sendBroadcast(new Intent(BillingManager.ACTION_PURCHASES_UPDATED)
                .setPackage(getPackageName())
                .putExtra(BillingHelper.RESPONSE_CODE, code)
                .putExtra(BillingHelper.DEBUG_MESSAGE, message)
                .putStringArrayListExtra(BillingHelper.PURCHASES, purchases));
    }
}
