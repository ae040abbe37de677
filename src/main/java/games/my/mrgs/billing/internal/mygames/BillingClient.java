/*
 * Client for the MyGames shop. queryProducts sends an HTTP GET to the MRGS server and parses the
 * product list for an OnProductResponseListener. purchase opens BillingActivity with the product's
 * market url and the user's data as extras, and the outcome reaches the OnPurchasesUpdatedListener
 * through the BillingManager built here. startConnection calls the manager's connect. A missing
 * market url is reported to the same listener without opening the shop.
 */
package games.my.mrgs.billing.internal.mygames;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.api.Call;
import games.my.mrgs.internal.api.Callback;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.RestClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The MyGames shop: products come from the MRGS server, a purchase runs on the shop's web page in
 * BillingActivity, and its outcome comes back as the purchases-updated broadcast.
 */
public final class BillingClient {
    /**
     * The code of a failure with no answer from the shop.
     */
    private static final int ERROR = 6;

    private final RestClient restClient;
    private final MRGSHost host;
    private final BillingManager billingManager;

    private BillingClient(Builder builder) {
        restClient = builder.restClient;
        host = builder.host;
        // The listener is handed to BillingManager, which is also where purchase reads it back for
        // its early failure report.
        billingManager = new BillingManager(builder.context, builder.listener);
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Starts listening for purchase outcomes.
     */
    public void startConnection() {
        billingManager.connect();
    }

    /**
     * Opens the shop page of the product on the activity.
     */
    public void purchase(Activity activity, PurchaseParams params) {
        String marketUrl = params.getProduct().getMarketUrl();
        if (marketUrl == null) {
            // The failure is reported synchronously on the caller's thread with null purchases,
            // and no activity starts.
            billingManager.getPurchasesUpdatedListener().onPurchasesUpdated(new OperationResult(ERROR, "No market url for " + params.getProduct().getSku()), null);
            return;
        }
        // BillingActivity reads sku, store_title and developer_payload itself and passes the whole
        // extras bundle to BillingUtils.makeMarketLink to build the page address.
        activity.startActivity(new Intent(activity, BillingActivity.class)
                .putExtra("market_url", marketUrl)
                .putExtra("sku", params.getProduct().getSku())
                .putExtra("store_title", params.getStoreTitle())
                .putExtra("app_id", params.getAppId())
                .putExtra("user_id", params.getUserId())
                .putExtra("developer_payload", params.getDeveloperPayload())
                .putExtra("mygames_auth_token", params.getMyGamesAuthToken())
                .putExtra("device_id", params.getDeviceId())
                .putExtra("country", params.getCountry())
                .putExtra("language", params.getLanguage())
                .putExtra("app_version_name", params.getAppVersionName())
                .putExtra("app_version_code", params.getAppVersionCode())
                .putExtra("app_appsflyer_id", params.getAppsFlyerId()));
    }

    /**
     * Asks the MRGS server for the shop's products with these skus; the answer is the shop's title
     * and its products, on a background thread.
     */
    public void queryProducts(ProductsParams params, final OnProductResponseListener listener) {
        // Skus are sent as one comma-joined value, so ["gold", "gems"] becomes "gold,gems" and an
        // empty list gives an empty string.
        MRGSMap query = new MRGSMap()
                .addObject("action", "MyGamesProducts")
                .addObject("appId", params.getAppId())
                .addObject("skus", String.join(",", params.getSkus()));
        HttpRequest request;
        try {
            // A failure while building the request, signalled by IllegalStateException, is
            // answered at once on the caller's thread with ERROR and returns before any network
            // call.
            request = new HttpRequest.Builder().url(host.getBaseUrl() + "/?" + MRGS.formatForHTTP(query, null)).get().build();
        } catch (IllegalStateException e) {
            listener.onProductsResponse(new OperationResult(ERROR, e.getMessage()), null, null);
            return;
        }
        restClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, HttpResponse response) {
                if (!response.isSuccessful()) {
                    // The HTTP status becomes the result code, so a 404 reaches the listener as
                    // OperationResult(404, "HTTP 404"). As it is neither 0 nor 1, it reads as an
                    // error.
                    listener.onProductsResponse(new OperationResult(response.code(), "HTTP " + response.code()), null, null);
                    return;
                }
                try {
                    JSONObject json = new JSONObject(response.string());
                    // A missing "products" array or any entry that is not an object throws
                    // JSONException, and the whole answer is then reported as ERROR with no
                    // products.
                    JSONArray array = json.getJSONArray("products");
                    List<Product> products = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        products.add(Product.fromJson(array.getJSONObject(i)));
                    }
                    // Success carries code 0; the title is null when the answer has none.
                    listener.onProductsResponse(new OperationResult(0, null), json.optString("title", null), products);
                } catch (JSONException e) {
                    listener.onProductsResponse(new OperationResult(ERROR, e.getMessage()), null, null);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                listener.onProductsResponse(new OperationResult(ERROR, e.getMessage()), null, null);
            }
        });
    }

    /**
     * build checks nothing. Unset fields stay null and reach the client as they are.
     */
    public static final class Builder {
        private final Context context;
        private RestClient restClient;
        private MRGSHost host;
        private OnPurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setRestClient(RestClient restClient) {
            this.restClient = restClient;
            return this;
        }

        public Builder setHost(MRGSHost host) {
            this.host = host;
            return this;
        }

        public Builder setListener(OnPurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(this);
        }
    }
}
