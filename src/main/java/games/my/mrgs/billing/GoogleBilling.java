/*
 * Connects the SDK's billing interface to the Google Play Billing client: it loads product details
 * into a cache keyed by SKU, launches purchase and subscription-replacement flows, and turns Play
 * purchase updates into delegate callbacks. Every request that needs the Play service goes through
 * executeServiceRequest. When the client is connected, the request is posted to the UI thread;
 * otherwise it is queued, a connection is started, and onBillingSetupFinished drains the queue. A
 * completed purchase that is not yet recorded for the current user is sent to the server for
 * receipt checking, and the server's answer, through the requestSuccess and requestFail overloads,
 * triggers a consume or an acknowledge before the stored result is delivered as a success.
 * Restoring owned purchases feeds each one through the same path and tracks completion by removing
 * one queue entry per pending, success or failure callback.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankTransaction;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.TransactionRecord;
import games.my.mrgs.billing.internal.TransactionStorage;
import games.my.mrgs.billing.internal.google.OwnedPurchasesCollector;
import games.my.mrgs.internal.MRGSMobTrackingDispatcher;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSCollections;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * One instance serves as the Play client's purchase listener and connection-state listener, and
 * also receives lifecycle events and the server's receipt-validation answers, so all of these
 * paths share the fields below.
 */
final class GoogleBilling extends MRGSBilling implements BillingStarter,
        PurchasesUpdatedListener, BillingClientStateListener, OnLifecycleListener, OnPurchaseValidationListener
{
    /**
     * Format template that takes the app's package name through String.format;
     * openSubscriptionManager opens the result in a browsing intent.
     */
    @SuppressWarnings("SpellCheckingInspection")
    public static final String PLAY_STORE_SUBSCRIPTION_URL = "https://play.google.com/store/account/subscriptions?package=%s";

    /**
     * Stays empty until setDelegate is called. Every delegate call checks isPresent, so callbacks
     * that arrive before a delegate is set are dropped and not replayed.
     */
    private Optional<MRGSBillingDelegate> delegate           = Optional.empty();
    /**
     * When true, each successful product load in callLoadProductsFinishedDelegate starts
     * restoreTransaction right after the delegate has received the products.
     */
    private boolean                       autoRestoreTransactions;
    /**
     * Set only from the setup result. Together with connecting, it lets connectToService start at
     * most one startConnection at a time until setup finishes or the service disconnects.
     */
    private boolean                       connected;
    private boolean                       connecting;
    /**
     * Records of acknowledged purchases per order id and user. purchaseComplete checks this
     * storage to deliver a success at once instead of sending the receipt to the server again.
     */
    private final TransactionStorage      transactions       = new TransactionStorage();
    /**
     * Volatile because the caller's thread sets it, while the UI-thread delegate wrappers and the
     * owned-purchases callback read and clear it.
     */
    private volatile boolean              restoreTransactionRunning;
    /**
     * Cache filled by requestProductsInfo. Buying, changing, validating and restoring all look
     * SKUs up here, so products must be loaded before any of those actions can succeed.
     */
    private final Map<String, MRGSGoogleBillingProduct> products           = new ConcurrentHashMap<>();
    /**
     * Holds service requests that arrived while the client was not connected; proceedRequestQueue
     * drains it after each setup result.
     */
    private final ConcurrentLinkedQueue<Runnable> googleRequestQueue = new ConcurrentLinkedQueue<>();
    /**
     * During a restore, holds one entry per owned purchase and works as a countdown: each pending,
     * success or failure callback removes one entry, and the restore completes when it is empty.
     */
    private final ConcurrentLinkedQueue<Purchase> purchasesToBeRestored = new ConcurrentLinkedQueue<>();
    /**
     * The most recent purchase or change request. Failure and cancel paths fall back to its SKU
     * and payload when Play reports a result without a purchase list.
     */
    private Optional<MRGSBankPurchaseRequest> currentPurchaseRequest = Optional.empty();
    /**
     * Successful results waiting, per SKU, for the consume or acknowledge step. A later purchase
     * of the same SKU replaces the earlier entry.
     */
    private final Map<String, Optional<MRGSBankPurchaseResult>> currentPurchaseResults = new ConcurrentHashMap<>();

    /**
     * A single thread, so startConnection calls run off the caller's thread and one after another.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * SKUs whose receipts are queued for server verification. sendRequestToServer skips a SKU
     * already in this list. A server answer for a known SKU removes only that SKU; an answer for
     * an unknown SKU clears the whole list.
     */
    private final List<String> productsOnVerification =
            Collections.synchronizedList(new ArrayList<>());

    /**
     * Developer payloads keyed by SKU, stored when a flow is launched and read back whenever a
     * result object is built for that SKU.
     */
    final PayloadStorage payloads;
    /**
     * Built once with pending purchases enabled and this object as the purchase listener; reused
     * for every query, launch, consume and acknowledge call.
     */
    final BillingClient billingClient;

    /**
     * Only builds the client. The connection starts later, from onStart, startConnection or the
     * first executeServiceRequest.
     */
    GoogleBilling() {
        MRGSLog.d("MRGSGoogleBilling init");
        payloads = new PayloadStorage();
        billingClient = BillingClient.newBuilder(MRGService.getAppContext())
                .enablePendingPurchases()
                .setListener(this)
                .build();
    }

    public static GoogleBilling newInstance() {
        return new GoogleBilling();
    }

    /**
     * Copies the list because the background task runs after the Play callback has returned.
     * Purchases are then handled one by one, in list order, on that background thread.
     */
    private void proceedPurchasesAsync(final List<Purchase> purchases) {
        MRGSLog.function();
        final LinkedList<Purchase> copy = new LinkedList<>(purchases);
        MRGSThreadUtil.invokeInBackground(() -> {
            for (Purchase purchase : copy) {
                proceedPurchase(purchase);
            }
        });
    }

    /**
     * Routes by purchase state. States not listed in the switch produce no callback.
     */
    private void proceedPurchase(Purchase purchase) {
        MRGSLog.function();
        int purchaseState = purchase.getPurchaseState();
        //noinspection SwitchIntDef
        switch (purchaseState) {
            case Purchase.PurchaseState.PURCHASED:
                purchaseComplete(purchase);
                break;

            case Purchase.PurchaseState.PENDING:
                purchasePending(purchase);
                break;

            // An unspecified state is reported as a failure, with the cached product or with null
            // when the SKU was never loaded.
            case Purchase.PurchaseState.UNSPECIFIED_STATE:
                requestFail(MRGSBillingError.MRGSBillingError(
                        0, "proceedPurchase UNSPECIFIED_STATE"),
                        getProductInfo(getSkuFromPurchase(purchase)));
                break;
        }
    }

    /**
     * OK with a list goes to the purchase handling path, and USER_CANCELED goes to the cancel
     * callbacks. Every other case goes to the failure path, including an OK result with a null
     * list.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        MRGSLog.function();
        int resultCode = billingResult.getResponseCode();
        if (resultCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            BillingMetrics.logPurchasedEvent();
            proceedPurchasesAsync(purchases);
        } else if (resultCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            BillingMetrics.logCanceledEvent();
            userCanceledPurchases(Optional.ofNullable(purchases));
        } else {
            BillingMetrics.logFailedEvent();

            String debugMessage = billingResult.getDebugMessage();
            // Example: an empty debug message and response code 7 give "onPurchasesUpdated with
            // responseCode: 7".
            String errorMessage = MRGSStringUtils.isNotEmpty(debugMessage)
                    ? "onPurchasesUpdated with debugMessage: " + debugMessage
                    : "onPurchasesUpdated with responseCode: " + billingResult.getResponseCode();
            proceedPurchasesError(Optional.ofNullable(purchases), billingResult.getResponseCode(), errorMessage);
        }
    }

    /**
     * Reports one failure for each purchase in the list. Without a list, it reports a single
     * failure for the product of the current request.
     */
    private void proceedPurchasesError(Optional<List<Purchase>> purchases, int responseCode, String debugMessage) {
        MRGSLog.function();
        MRGSLog.error("proceedPurchasesError: " + debugMessage);
        MRGSBillingProduct product;
        MRGSError error;
        if (purchases.isPresent()) {
            for (Purchase purchase : purchases.get()) {
                error = MRGSBillingError.GoogleBillingError(responseCode, debugMessage);
                Optional<MRGSGoogleBillingProduct> productInfo =
                        getProductInfoInternal(getSkuFromPurchase(purchase));
                // An uncached SKU is wrapped in a bare BillingProduct, so the delegate still
                // receives the SKU.
                product = productInfo.isPresent()
                        ? productInfo.get()
                        : new BillingProduct(getSkuFromPurchase(purchase));

                requestFail(error, product);
            }
        } else {
            // Without a purchase list, the SKU comes from the current request. If that SKU is not
            // cached, the failure carries a null product.
            Optional<MRGSGoogleBillingProduct> productInfo =
                    getProductInfoInternal(currentPurchaseRequest.isPresent()
                            ? currentPurchaseRequest.get().getProductId()
                            : "");
            product = productInfo.isPresent()
                    ? productInfo.get()
                    : null;

            error = MRGSBillingError.GoogleBillingError(responseCode, debugMessage);
            requestFail(error, product);
        }
    }

    /**
     * With a purchase list, each purchase gets a cancel callback that carries its transaction and
     * stored payload. Without a list, one cancel callback is built from the current request and
     * carries a "User canceled purchase" error. Cancel callbacks do not advance the restore
     * countdown.
     */
    private void userCanceledPurchases(Optional<List<Purchase>> purchases) {
        MRGSLog.function();
        MRGSBillingProduct product;
        if (purchases.isPresent()) {
            for (Purchase purchase : purchases.get()) {
                String sku = getSkuFromPurchase(purchase);
                final MRGSBankTransaction transaction = BankTransaction.fromPurchase(purchase);
                Optional<MRGSGoogleBillingProduct> productInfo = getProductInfoInternal(sku);
                product = productInfo.isPresent()
                        ? productInfo.get()
                        : new BillingProduct(sku);

                String userPayload = payloads.getPayload(sku).orElse("");
                callPurchaseCanceledDelegate(new BankPurchaseResult(
                        product.getSku(), product, transaction, userPayload));
            }
        } else {
            // Here the product is a bare BillingProduct built from the request id, not the cached
            // product, so its details other than the SKU are not filled.
            product = currentPurchaseRequest.isPresent()
                    ? new BillingProduct(currentPurchaseRequest.get().getProductId())
                    : null;
            String productId = product != null
                    ? product.getSku()
                    : "";
            MRGSError error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase");
            Optional<String> payload = currentPurchaseRequest.isPresent()
                    ? currentPurchaseRequest.get().getDeveloperPayload()
                    : Optional.of("");
            // Guards against a request that returns a null Optional, so payload.get() below has a
            // value.
            if (payload == null || !payload.isPresent()) {
                payload = Optional.of("");
            }
            callPurchaseCanceledDelegate(new BankPurchaseResult(productId, product, error, payload.get()));
        }
    }

    /**
     * Uses only the first SKU in the purchase and assumes the purchase has at least one. A
     * purchase that covers several SKUs is mapped to its first one in every lookup that goes
     * through this method.
     */
    private String getSkuFromPurchase(Purchase purchase) {
        return purchase.getSkus().get(0);
    }

    /**
     * A pending purchase is only reported: it is not sent to the server, consumed or acknowledged
     * here. The wrapper also advances the restore countdown.
     */
    private void purchasePending(Purchase purchase) {
        MRGSBillingProduct product;
        final MRGSBankTransaction transaction = BankTransaction.fromPurchase(purchase);
        Optional<MRGSGoogleBillingProduct> productInfo = getProductInfoInternal(getSkuFromPurchase(purchase));
        product = productInfo.isPresent()
                ? productInfo.get()
                : new BillingProduct(getSkuFromPurchase(purchase));

        String userPayload = payloads.getPayload(getSkuFromPurchase(purchase)).orElse("");
        callPurchasePendingDelegate(new BankPurchaseResult(
                getSkuFromPurchase(purchase), product, transaction, userPayload));
    }

    @Override
    public String getBillingName() {
        return "google";
    }

    @Override
    public void setDelegate(MRGSBillingDelegate bankDelegate) {
        MRGSLog.function();
        delegate = Optional.ofNullable(bankDelegate);
    }


    /**
     * An empty request fails at once with code 3. Otherwise the collector runs inside
     * executeServiceRequest, so it waits for a connection. On success each product is cached
     * before the delegate is called.
     */
    @Override
    public void requestProductsInfo(MRGSBankProductsRequest request) {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();
        if (request.isEmpty()) {
            callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(
                    MRGSBillingError.MRGSBillingError(3, "productsRequest with empty products")));
        } else {
            executeServiceRequest(() ->
                    new SkuDetailsCollector(request, billingClient, new SkuDetailsCollector.MRGSSkuDetailsListener() {
                        @Override
                        public void onSkuDetailsResponse(List<MRGSGoogleBillingProduct> items) {
                            for (MRGSGoogleBillingProduct item : items) {
                                addProductInfo(item);
                            }
                            // Products are cached first, so the delegate and any automatic restore
                            // that follows can already find them.
                            callLoadProductsFinishedDelegate(BillingUtils.toProductResponse(items));
                        }

                        @Override
                        public void onSkuDetailsError(MRGSError error) {
                            callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(error));
                        }
                    }).collect());
        }
    }

    /**
     * put replaces any existing entry for the SKU, so reloading refreshes the details but also
     * drops transactionId and purchaseToken that purchaseComplete set on the old object.
     */
    final void addProductInfo(MRGSGoogleBillingProduct item) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + item.getSku() +  "; item: " + item);
        products.put(item.getSku(), item);
        MRGSLog.d("size: " + products.size());
    }

    /**
     * Returns without any delegate callback when no products are cached or a restore is already
     * running.
     */
    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).restoreTransactions();
        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
            return;
        }
        if (restoreTransactionRunning) {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }
        // The flag is set before the request is queued, so a second call made while waiting for
        // the connection is rejected.
        restoreTransactionRunning = true;
        executeServiceRequest(() -> {
            // Cleared inside the task, so that entries left from an earlier restore do not count
            // toward this one.
            purchasesToBeRestored.clear();
            String[] types = {BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS};
            OwnedPurchasesCollector.newInstance(billingClient, Arrays.asList(types))
                    .collect(result -> {
                        // No owned purchases: the restore ends here and the delegate is told at
                        // once.
                        if (result.isEmpty()) {
                            MRGSLog.d("restoreTransaction list is empty");
                            restoreTransactionRunning = false;
                            callTransactionRestoreComplete();
                            return;
                        }
                        // All purchases are queued before any is processed, so the countdown
                        // starts at the full count. Example: three owned purchases leave three
                        // entries; the third success, pending or failure callback empties the
                        // queue and fires onTransactionsRestoreCompleted.
                        purchasesToBeRestored.addAll(result);
                        for (Purchase purchase : purchasesToBeRestored) {
                            proceedPurchase(purchase);
                        }
                    });
        });
    }

    /**
     * Server verification succeeded. data normally holds the SKU.
     */
    @Override
    public void requestSuccess(String authStatus, String data, MRGSMap prurchaseInfo) {
        MRGSLog.function(true);
        MRGSLog.d("MRGSGoogleBilling requestSuccess answer: " + authStatus);
        MRGSMap sendingParams = (MRGSMap) prurchaseInfo.get("SENDING_PARAMS");
        // When data is empty, the SKU is recovered from the GOOGLE_ITEM entry of the
        // SENDING_PARAMS map that was attached to the request.
        if (MRGSStringUtils.isEmpty(data) && sendingParams != null) {
            String item = (String) sendingParams.get("GOOGLE_ITEM");
            if (!MRGSStringUtils.isEmpty(item)) {
                data = BillingProduct.createWithPurchaseInfo(item).getSku();
            }
        }

        // A known SKU leaves the verification list and moves on to consume or acknowledge. An
        // unknown SKU clears the whole list and fails with code 3.
        Optional<MRGSGoogleBillingProduct> item = getProductInfoInternal(data);
        if (item.isPresent()) {
            productsOnVerification.remove(data);
            requestSuccess(item.get());
        } else {
            productsOnVerification.clear();
            requestFail(MRGSBillingError.MRGSBillingError(3, "Unknown sku: " + data),
                    new BillingProduct(data));
        }
    }

    /**
     * Server verification failed. The product passed on is the cached one, or null when the SKU is
     * unknown.
     */
    @Override
    public void requestFail(int responseCode, String debugMessage, String _sku, MRGSMap purchaseInfo) {
        MRGSBillingProduct item = null;
        String sku = _sku;
        // A null SKU falls back to the SKU of the current purchase request, if there is one.
        if (sku == null) {
            sku = currentPurchaseRequest.isPresent()
                    ? currentPurchaseRequest.get().getProductId()
                    : null;
        }
        // A known SKU is removed from the verification list alone; otherwise the whole list is
        // cleared, so no SKU stays blocked from being sent again.
        Optional<MRGSGoogleBillingProduct> product = getProductInfoInternal(sku);
        if (product.isPresent()) {
            productsOnVerification.remove(sku);
        } else {
            productsOnVerification.clear();
        }
        requestFail(MRGSBillingError.MRGSBillingError(responseCode, debugMessage),
                product.isPresent() ? product.get() : item);
    }

    /**
     * When the client is already connected, the callback runs at once on the caller's thread.
     * Otherwise the check is queued and runs on the UI thread after the next setup result, so a
     * failed connection reports false.
     */
    @Override
    public void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback) {
        if (isBillingAvailable()) {
            if (callback != null) {
                callback.onAvailable(isBillingAvailable());
            }
        } else {
            // The queued task runs after the connection attempt, so isBillingAvailable here
            // reflects the result of that setup.
            executeServiceRequest(() -> {
                MRGSThreadUtil.runOnUiThread(() -> {
                    if (callback != null) {
                        callback.onAvailable(isBillingAvailable());
                    }
                });
            });
        }
    }

    /**
     * Synchronous check only; unlike the callback overload, it never starts a connection.
     */
    @Override
    public boolean isBillingAvailable(Context context) {
        MRGSLog.function();
        return isBillingAvailable();
    }

    /**
     * Only stores the flag; it takes effect at the next successful product load.
     */
    @Override
    public void autoRestoreTransactions(boolean autoRestore) {
        MRGSLog.d("autoRestoreTransactions is " + (autoRestore ? "enabled" : "disabled"));
        autoRestoreTransactions = autoRestore;
    }

    //----------------------------- BILLING ACTIONS  ----------------------------------------//

    @Override
    public void buyItem(String purchaseData) {
        MRGSLog.function();
        // Same as a purchase with an empty developer payload.
        buyItem(purchaseData, "");
    }

    /**
     * A null SKU fails at once with a null product, before any request is recorded.
     */
    @Override
    public void buyItem(String sku, String developerPayload) {
        MRGSLog.function();
        if (sku == null) {
            requestFail(MRGSBillingError.MRGSBillingError(3,"Sku can not be null"), null);
            return;
        }
        buyItemInternal(new MRGSBankPurchaseRequest(sku, developerPayload));
    }

    /**
     * A non-empty old subscription id turns the purchase into a subscription replacement through
     * changeItem; otherwise it is a plain purchase.
     */
    @Override
    public void buyItem(MRGSBankPurchaseRequest paymentRequest) {
        if (paymentRequest == null) {
            requestFail(
                    MRGSBillingError.MRGSBillingError(
                            3, "MRGSBankPurchaseRequest can not be null"),
                    null
            );
            return;
        }
        // With no payload, changeItem receives an empty string, not null.
        String oldSku = paymentRequest.getOldSubscriptionId();
        if (MRGSStringUtils.isNotEmpty(oldSku)) {
            changeItem(paymentRequest.getProductId(),
                    oldSku,
                    paymentRequest.getDeveloperPayload().orElse(""));
        } else {
            buyItemInternal(paymentRequest);
        }
    }


    /**
     * The activity is dereferenced for its package name, so a non-null activity is required.
     */
    @Override
    public void openSubscriptionManager(Activity activity) {
        String urlString = String.format(PLAY_STORE_SUBSCRIPTION_URL, activity.getPackageName());
        Intent openStoreSettings = new Intent(Intent.ACTION_VIEW);
        openStoreSettings.setData(Uri.parse(urlString));
        activity.startActivity(openStoreSettings);
    }

    /**
     * The code is appended to the prefix exactly as given. Nothing happens when there is no
     * current activity.
     */
    @Override
    public void redeemPromoCode(String promoCode) {
        Activity activity = MRGService.getInstance().getCurrentActivity();
        final String redeemLinkPrefix = "https://play.google.com/redeem?code=";
        final Intent redeemIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(redeemLinkPrefix + promoCode));

        if (activity != null) {
            activity.startActivity(redeemIntent);
        }
    }

    /**
     * Returns a new list, so later cache updates do not change what the caller holds.
     */
    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        return new ArrayList<>(products.values());
    }


    /**
     * Returns null when the SKU has not been loaded.
     */
    @Override
    public MRGSBillingProduct getProductInfo(String sku) {
        return getProductInfoInternal(sku).orElse(null);
    }

    /**
     * The null check comes first because ConcurrentHashMap throws NullPointerException for null
     * keys in containsKey and get.
     */
    private Optional<MRGSGoogleBillingProduct> getProductInfoInternal(String sku) {
        MRGSLog.function();
        if (sku == null || !products.containsKey(sku)) {
            MRGSLog.d("getProductInfoInternal item is: " + (null));
            return Optional.empty();
        } else {
            MRGSGoogleBillingProduct item = products.get(sku);
            MRGSLog.d("getProductInfoInternal item is: " + (item));
            return Optional.ofNullable(item);
        }
    }


    /**
     * Checks run in a fixed order: the product must be cached, then an activity must exist, then a
     * user must be signed in, then the payload must fit. Each failed check reports a failure and
     * returns before anything is launched.
     */
    private void buyItemInternal(final MRGSBankPurchaseRequest request) {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();

        // The request is recorded before validation, so later cancel and error paths without a
        // purchase list can find its SKU and payload even if the launch never happens.
        currentPurchaseRequest = Optional.of(request);

        Activity activity = MRGService.getInstance().getCurrentActivity();
        Optional<MRGSGoogleBillingProduct> productInfo = getProductInfoInternal(request.getProductId());
        if (!productInfo.isPresent()) {
            requestFail(
                    MRGSBillingError.MRGSBillingError(
                            3, "Invalid SKU: " + request.getProductId()),
                    new BillingProduct(request.getProductId()));
            return;
        }
        final MRGSGoogleBillingProduct product = productInfo.get();
        if (activity == null) {
            requestFail(
                    MRGSBillingError.MRGSBillingError(1,
                            "[MRGS] BuyItem: activity is null"),
                    product);
            return;
        }
        Optional<String> currentUserId = MRGSUsers.getInstance().getCurrentUserIdOptional();
        if (!currentUserId.isPresent()) {
            requestFail(MRGSBillingError.unknownUser(), product);
            return;
        }

        String developerPayload = request.getDeveloperPayload().orElse(null);
        // The limit is counted in bytes of the platform charset, UTF-8 on Android. Example: 255
        // ASCII characters pass, while 128 two-byte letters come to 256 bytes and fail.
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            requestFail(
                    MRGSBillingError.MRGSBillingError(
                            1,
                            "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"),
                    product);
            return;
        }
        // Stored under the SKU before launch, replacing any earlier payload for the same SKU;
        // result building and the server request read it back later.
        payloads.putPayload(request.getProductId(), developerPayload);
        // The launch waits for a connection and runs on the UI thread. currentUserId and activity
        // are captured as they were at call time.
        executeServiceRequest(() -> {
            BillingMetrics.logPurchasingEvent();
            BillingFlowParams.Builder billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(product.getSkuDetails());

            // The request's own account id wins. Otherwise the MD5 of a non-empty user id is used,
            // and no id is set when both are empty.
            String obfuscatedAccountId = request.getObfuscatedAccountId();
            if (MRGSStringUtils.isEmpty(obfuscatedAccountId)) {
                obfuscatedAccountId = MRGSStringUtils.isNotEmpty(currentUserId.get())
                        ? MRGS.md5(currentUserId.get())
                        : null;
            }
            if (MRGSStringUtils.isNotEmpty(obfuscatedAccountId)) {
                MRGSLog.vp("setObfuscatedAccountId: " + obfuscatedAccountId);
                billingFlowParams.setObfuscatedAccountId(obfuscatedAccountId);
            }
            // A profile id is set only together with an account id.
            if (MRGSStringUtils.isNotEmpty(obfuscatedAccountId)
                    && MRGSStringUtils.isNotEmpty(request.getObfuscatedProfileId())) {
                MRGSLog.vp("setObfuscatedProfileId: " + request.getObfuscatedProfileId());
                billingFlowParams.setObfuscatedProfileId(request.getObfuscatedProfileId());
            }

            // OK only means the flow started; the outcome arrives later through
            // onPurchasesUpdated. Any other code is reported as a failure right away.
            BillingResult result = billingClient.launchBillingFlow(activity, billingFlowParams.build());
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                String errorMessage = result.getDebugMessage();
                errorMessage = MRGSStringUtils.isNotEmpty(errorMessage)
                        ? "launchBillingFlow with debugMessage: " + errorMessage
                        : "launchBillingFlow with responseCode: " + result.getResponseCode();
                requestFail(MRGSBillingError.GoogleBillingError(result.getResponseCode(), errorMessage), product);
            }
        });
    }

    /**
     * Both SKUs must be cached. If either is missing, a failure with a null product is reported.
     */
    private void changeItem(final String newSku,
                            final String oldSku,
                            final String developerPayload)
    {
        MRGSLog.function();
        Optional<MRGSGoogleBillingProduct> newProductInfo = getProductInfoInternal(newSku);
        Optional<MRGSGoogleBillingProduct> oldProductInfo = getProductInfoInternal(oldSku);

        if (!newProductInfo.isPresent() || !oldProductInfo.isPresent()) {
            requestFail(MRGSBillingError.MRGSBillingError(3, "Sku can not be null"), null);
            return;
        }
        MRGSGoogleBillingProduct newProduct = newProductInfo.get();
        MRGSGoogleBillingProduct oldProduct = oldProductInfo.get();

        // The payload is stored on the cached new product object, where changeItemInternal reads
        // it.
        newProduct.developerPayload = developerPayload;
        changeItemInternal(newProduct, oldProduct);

    }

    /**
     * Runs the same activity, user and payload checks as a plain purchase. Then it finds the
     * purchase token of the old subscription among owned subscriptions and launches a replacement
     * flow with it.
     */
    private void changeItemInternal(final MRGSGoogleBillingProduct newProduct,
                                    final MRGSGoogleBillingProduct oldProduct)
    {
        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            requestFail(
                    MRGSBillingError.MRGSBillingError(1,
                            "[MRGS] BuyItem: activity is null"),
                    newProduct);
            return;
        }
        // Unlike buyItemInternal, the request is recorded only after the activity check has
        // passed.
        currentPurchaseRequest = Optional.of(new MRGSBankPurchaseRequest(
                newProduct.getSku(),
                newProduct.developerPayload));

        Optional<String> currentUserId = MRGSUsers.getInstance().getCurrentUserIdOptional();
        if (!currentUserId.isPresent()) {
            requestFail(MRGSBillingError.unknownUser(), newProduct);
            return;
        }

        String developerPayload = newProduct.developerPayload;
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            requestFail(
                    MRGSBillingError.MRGSBillingError(
                            1,
                            "[MRGS] ChangeItem: developerPayload length exceeded (MAX 255)"),
                    newProduct);
            return;
        }
        // The subscription query is wrapped in executeServiceRequest to wait for a connection,
        // then runs on a background thread; the launch goes back through executeServiceRequest to
        // return to the UI thread.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                MRGSThreadUtil.invokeInBackground(() ->
                        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (result, purchases) -> {
                            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                MRGSError error = MRGSBillingError.GoogleBillingError(
                                        result.getResponseCode(),
                                        "queryPurchases with error: " + result);
                                requestFail(error, oldProduct);
                                return;
                            }
                            // Matches a purchase whose SKU list contains the old SKU anywhere, not
                            // only in first position.
                            Optional<Purchase> oldPurchase = MRGSCollections.find(
                                    purchases,
                                    oldProduct.sku,
                                    (purchase, sku) -> purchase.getSkus().contains(sku));

                            if (!oldPurchase.isPresent()) {
                                MRGSError error = MRGSBillingError.MRGSBillingError(
                                        3,
                                        "queryPurchases cannot return purchase token for old subscription");
                                requestFail(error, oldProduct);
                                return;
                            }
                            final Purchase purchase = oldPurchase.get();
                            // The payload is stored only after the old purchase has been found.
                            payloads.putPayload(newProduct.getSku(), newProduct.developerPayload);
                            executeServiceRequest(() -> {
                                // IMMEDIATE_WITH_TIME_PRORATION replaces the subscription at once
                                // and credits the unused time of the old one toward the new one.
                                BillingFlowParams.SubscriptionUpdateParams updateParam =
                                        BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                                .setOldSkuPurchaseToken(purchase.getPurchaseToken())
                                                .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION)
                                                .build();

                                BillingFlowParams param = BillingFlowParams.newBuilder()
                                        .setSkuDetails(newProduct.getSkuDetails())
                                        .setSubscriptionUpdateParams(updateParam)
                                        .build();

                                BillingResult billingResult = billingClient.launchBillingFlow(activity, param);
                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    MRGSError error = MRGSBillingError.GoogleBillingError(
                                            billingResult.getResponseCode(),
                                            "launchBillingFlow with error: " + billingResult);
                                    requestFail(error, newProduct);
                                }
                            });

                        }));
            }
        });
    }

    //----------------------------- BILLING RESULT  ----------------------------------------//

    final void requestFail(MRGSError error, MRGSBillingProduct product) {
        // Common failure path: it logs the error, sends the error text to the server, and delivers
        // a failed result with the transaction from the product and the stored payload. A null
        // product gives an empty SKU and no payload lookup.
        MRGSLog.function(true);

        MRGSPayLog.log(
                "requestFail",
                "Answer from server " + error.getErrorText(),
                product
        );
        MRGSPayLog.instance().sendToServer(error.getErrorText());

        String sku = product != null ? product.getSku() : "";
        MRGSBankTransaction transaction = BillingUtils.toTransaction(product);
        Optional<String> userPayload = payloads.getPayload(product != null ? product.getSku() : null);
        callPurchaseFailedDelegate(
                new BankPurchaseResult(
                        sku,
                        product,
                        transaction,
                        error,
                        userPayload.orElse(""))
        );
    }

    /**
     * The product type "cons" selects consumption; every other type is acknowledged.
     */
    private void requestSuccess(MRGSGoogleBillingProduct product) {
        MRGSLog.function(true);
        if (product == null) {
            return;
        }
        if (product.getType().equals("cons")) {
            consumeBoughtItemAsync(product);
        } else {
            acknowledgeBoughtItemAsync(product);
        }
    }

    /**
     * Handles a PURCHASED update after it has been logged and passed to the tracker. The product
     * must be cached, because its SKU details feed the receipt request.
     */
    private void purchaseComplete(Purchase purchase) {
        MRGSLog.function();
        Optional<MRGSGoogleBillingProduct> productInfo = getProductInfoInternal(getSkuFromPurchase(purchase));
        // The same lookup has just failed, so getProductInfo returns null here and the failure
        // carries no product.
        if (!productInfo.isPresent()) {
            requestFail(MRGSBillingError.MRGSBillingError(3,
                            "purchaseComplete failed, cause. Couldn't find product in cache."),
                    getProductInfo(getSkuFromPurchase(purchase)));
            return;
        }
        final MRGSGoogleBillingProduct product = productInfo.get();
        String skuDetailsJson = product.getSkuDetailsOriginalJson();
        String googlePurchaseData = purchase.getOriginalJson();
        String googleSignature = purchase.getSignature();
        final String userPayload = payloads.getPayload(getSkuFromPurchase(purchase)).orElse("");

        logPurchase(skuDetailsJson, googlePurchaseData, googleSignature, userPayload);
        sendPurchaseToTracker(skuDetailsJson, googlePurchaseData, googleSignature);

        MRGSBankTransaction transaction = BankTransaction.fromPurchase(purchase);
        // These purchase details are written onto the shared cached product, so later lookups of
        // this SKU see the most recent purchase.
        product.transactionId = transaction.getTransactionId();
        product.rawPurchaseInfo = transaction.getRawPurchaseResult();
        product.purchaseToken = purchase.getPurchaseToken();

        Optional<MRGSBankPurchaseResult> result = Optional.of(new BankPurchaseResult(
                product.getSku(), product, transaction, userPayload));

        String currentUser = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
        // Already recorded for this user: the success is delivered at once without another server
        // round trip. Otherwise the result waits in currentPurchaseResults until the server answer
        // and the consume or acknowledge step.
        if (transactions.isExist(transaction.getTransactionId(), currentUser)) {
            callPurchaseSuccessfulDelegate(result);
        } else {
            // The consume or acknowledge callback later delivers the result kept for its SKU.
            currentPurchaseResults.put(product.getSku(), result);
            sendRequestToServer(purchase, product, userPayload);
        }
    }

    /**
     * Builds the receipt-check request and puts it into the transfer buffer; the server's answer
     * comes back through the requestSuccess and requestFail overloads.
     */
    private void sendRequestToServer(final Purchase purchase,
                                     final MRGSGoogleBillingProduct product,
                                     final String userPayload) {
        // A SKU that is already waiting for verification is not sent again. A second update for it
        // then ends here without a callback until the server answers.
        if (productsOnVerification.contains(getSkuFromPurchase(purchase))) {
            return;
        }
        MRGSMap receipt = new MRGSMap()
                .addObject("signature", purchase.getSignature())
                .addObject("data", purchase.getOriginalJson());

        String receiptString = MRGSJson.stringWithMap(receipt);
        String skuDetailsJson = product.getSkuDetailsOriginalJson();
        String googlePurchaseData = purchase.getOriginalJson();
        String googleSignature = purchase.getSignature();

        MRGSRequest.BankCheckReceipt billingParams = new MRGSRequest.BankCheckReceipt(false);
        billingParams.setGooglePurchaseInfo(skuDetailsJson, googlePurchaseData, googleSignature);
        // Micros are converted to currency units. Example: 990000 micros times 0.000001 is 0.99 in
        // the given currency code. When micros or the currency code are missing, the product's own
        // price is used.
        if (product.getSkuDetails().getPriceAmountMicros() > 0
                && !MRGSStringUtils.isEmpty(product.getSkuDetails().getPriceCurrencyCode())) {
            double price = product.getSkuDetails().getPriceAmountMicros() * 0.000001;
            billingParams.setPrice(price,
                    product.getSkuDetails().getPriceCurrencyCode());
        } else {
            billingParams.setPrice(product.price);
        }

        billingParams.setProductDescription(product.description)
                .setProductTitle(product.title)
                .setProductSku(product.sku)
                .setTransactionReceipt(receiptString)
                .setTransactionId(product.transactionId)
                .setDeveloperPayload(userPayload)
                .setQuantity(purchase.getQuantity())
                .setBilling("google");

        //Пользователь определяется через payload
        if (product.type.equals("cons")) {
            billingParams.setUserId(payloads.retrieveUserFromPayload(getSkuFromPurchase(purchase)).orElse(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("")));
        } else {
            // Non-consumables are attributed to the current signed-in user, or to an empty id when
            // there is none.
            billingParams.setUserId(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
        }

        // A purchase without an order id is flagged as a promo purchase.
        if (MRGSStringUtils.isEmpty(purchase.getOrderId())) {
            billingParams.setPromoFlag(true);
        }

        // The introductory price uses the same micros conversion. It falls back to the formatted
        // introductory price string when micros or the currency code are missing.
        if (product.hasIntroductoryPrice()) {
            if (product.getSkuDetails().getIntroductoryPriceAmountMicros() > 0
                    && !MRGSStringUtils.isEmpty(product.getSkuDetails().getPriceCurrencyCode())) {
                double price = product.getSkuDetails().getIntroductoryPriceAmountMicros() * 0.000001;
                billingParams.addOfferPrice(price, product.getSkuDetails().getPriceCurrencyCode());
            } else {
                billingParams.addOfferPrice(product.getSkuDetails().getIntroductoryPrice());
            }
        }
        billingParams.setProductType(product.type);

        MRGSLog.d("billing params2Send = " + billingParams.build());
        // The SKU is added before buffering, so a repeated update for it is skipped until a server
        // answer removes it.
        productsOnVerification.add(getSkuFromPurchase(purchase));
        // Only buffers the request; the network send happens later in the transfer manager.
        MRGSTransferManager.addToSendingBuffer(billingParams);
    }

    /**
     * Called before server verification, so the tracker sees every purchase update that reaches
     * purchaseComplete.
     */
    private void sendPurchaseToTracker(String skuDetailsJson, String googlePurchaseData, String googleSignature) {
        MRGSMobTrackingDispatcher.dispatchPurchase(skuDetailsJson, googlePurchaseData, googleSignature);
    }

    /**
     * Verbose log of the raw purchase data, signature, SKU details and payload.
     */
    private void logPurchase(String skuDetailsJson, String googlePurchaseData,
                             String googleSignature, String userPayload) {
        MRGSLog.vp("purchaseData = " + googlePurchaseData);
        MRGSLog.vp("dataSignature = " + googleSignature);
        MRGSLog.vp("purchaseInfo = " + skuDetailsJson);
        MRGSLog.vp("payload = " + userPayload);
    }

    /**
     * Besides informing the delegate, a pending purchase counts toward the restore countdown.
     */
    private void callPurchasePendingDelegate(final MRGSBankPurchaseResult bankPurchaseResult) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceivePendingPurchase(bankPurchaseResult);
            }
            callTransactionRestoreCompleteIfNeed();
        });
    }

    /**
     * Not part of the restore countdown.
     */
    private void callPurchaseCanceledDelegate(final MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveCancelledPurchase(result);
            }
        });
    }

    /**
     * Runs on the UI thread, like every delegate wrapper in this class.
     */
    final void callLoadProductsFinishedFailedDelegate(final MRGSBankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(response);
            }
        });
    }

    /**
     * The delegate receives the products before an automatic restore starts, and the restore can
     * find them in the cache.
     */
    final void callLoadProductsFinishedDelegate(final MRGSBankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsResponse(response);
            }
            // Runs even when no delegate is set.
            if (autoRestoreTransactions) {
                restoreTransaction();
            }
        });
    }

    /**
     * An empty result causes no callback and does not advance the restore countdown. This happens
     * when no result was stored for the SKU.
     */
    private void callPurchaseSuccessfulDelegate(
            final Optional<MRGSBankPurchaseResult> bankPurchaseResult)
    {
        // Returns before posting anything to the UI thread.
        if (!bankPurchaseResult.isPresent()) {
            return;
        }
        final MRGSBankPurchaseResult result = bankPurchaseResult.get();
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveSuccessfulPurchase(result);
            }
            callTransactionRestoreCompleteIfNeed();
        });
    }

    private void callPurchaseFailedDelegate(final MRGSBankPurchaseResult bankPurchaseResult) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveFailedPurchase(bankPurchaseResult);
            }
            callTransactionRestoreCompleteIfNeed();
        });
    }

    /**
     * Called only from UI-thread wrappers. While a restore runs, each call removes one entry; when
     * none are left, the flag is cleared and completion is reported once. With no restore running,
     * it does nothing.
     */
    private void callTransactionRestoreCompleteIfNeed() {
        if (restoreTransactionRunning) {
            // The entry removed is the queue head, not the purchase that triggered the call; only
            // the count matters.
            purchasesToBeRestored.poll();
            if (purchasesToBeRestored.isEmpty()) {
                restoreTransactionRunning = false;
                callTransactionRestoreComplete();
            }
        }
    }

    /**
     * Also called directly from the restore task when no purchases are owned.
     */
    private void callTransactionRestoreComplete() {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onTransactionsRestoreCompleted();
            }
        });
    }

    /**
     * Looks up the owned in-app purchase for this SKU to get its purchase token, consumes it, and
     * on success delivers the result stored by purchaseComplete.
     */
    private void consumeBoughtItemAsync(final MRGSGoogleBillingProduct product) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(() ->
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (result, purchases) -> {
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        MRGSError error = MRGSBillingError.GoogleBillingError(
                                result.getResponseCode(),
                                "queryPurchases with debugMessage: " + result);
                        requestFail(error, product);
                        return;
                    }
                    // Matching compares only the purchase's first SKU.
                    Optional<Purchase> boughtItem = MRGSCollections.find(
                            purchases,product.sku, (p, s) -> getSkuFromPurchase(p).equals(s));

                    if (!boughtItem.isPresent()) {
                        requestFail(
                                MRGSBillingError.MRGSBillingError(
                                        1, "Couldn't find purchase."),
                                product);
                        return;
                    }

                    // Consumption needs the Play purchase token, not the order id.
                    final Purchase purchase = boughtItem.get();

                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();

                    // A failed consume is reported as a failure, and the purchase stays owned in
                    // Play.
                    billingClient.consumeAsync(consumeParams, (consumeResult, token) -> {
                        if (consumeResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Consumed purchases deliver their SKU's result and write no
                            // transaction record.
                            callPurchaseSuccessfulDelegate(currentPurchaseResults.getOrDefault(product.sku, Optional.empty()));
                        } else {
                            MRGSError error = MRGSBillingError.GoogleBillingError(
                                    consumeResult.getResponseCode(),
                                    "consumeAsync with error: " + consumeResult);
                            requestFail(error, product);
                        }
                    });
                })
        );
    }

    /**
     * Looks up the owned purchase for this SKU to get its token, acknowledges it if needed, writes
     * a transaction record, then delivers the stored result.
     */
    private void acknowledgeBoughtItemAsync(MRGSGoogleBillingProduct product) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(() -> {
            // Only the type "subs" is queried as subscriptions; every other type is queried as
            // in-app.
            String skuType = product.type.equals(BillingClient.SkuType.SUBS)
                    ? BillingClient.SkuType.SUBS
                    : BillingClient.SkuType.INAPP;

            billingClient.queryPurchasesAsync(skuType, (result, purchases) -> {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    MRGSError error = MRGSBillingError.GoogleBillingError(
                            result.getResponseCode(),
                            "queryPurchases with error: " + result);
                    requestFail(error, product);
                    return;
                }

                Optional<Purchase> boughtItem = MRGSCollections.find(
                        purchases, product.sku, (p, s) -> getSkuFromPurchase(p).equals(s));

                if (!boughtItem.isPresent()) {
                    requestFail(
                            MRGSBillingError.MRGSBillingError(
                                    1, "Couldn't find purchase."),
                            product);
                    return;
                }

                final Purchase purchase = boughtItem.get();
                // A missing order id is stored as an empty string.
                String orderId = MRGSStringUtils.isNotEmpty(purchase.getOrderId())
                        ? purchase.getOrderId()
                        : "";
                String currentUserId = MRGSUsers.getInstance()
                        .getCurrentUserIdOptional().orElse("");
                // The record pairs the order id with the current user; purchaseComplete checks
                // these records before sending a receipt to the server.
                final TransactionRecord transactionRecord = new TransactionRecord(orderId, currentUserId);

                // Already acknowledged, for example when a restore finds it again: it is recorded
                // and succeeds without another acknowledge call.
                if (purchase.isAcknowledged()) {
                    transactions.write(transactionRecord);
                    callPurchaseSuccessfulDelegate(currentPurchaseResults.getOrDefault(product.sku, Optional.empty()));

                } else {
                    AcknowledgePurchaseParams params =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken()).build();
                    billingClient.acknowledgePurchase(params, acknowledgeResult -> {
                        if (acknowledgeResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            transactions.write(transactionRecord);
                            callPurchaseSuccessfulDelegate(currentPurchaseResults.getOrDefault(product.sku, Optional.empty()));
                        } else {
                            MRGSError error = MRGSBillingError.GoogleBillingError(
                                    acknowledgeResult.getResponseCode(),
                                    "onAcknowledgePurchaseResponse with error: " + acknowledgeResult);
                            requestFail(error, product);
                        }
                    });
                }
            });
        });
    }

    //------------------------------------ LIFECYCLE  ------------------------------------//

    @Override
    public void onStart() {
        // Connects when the lifecycle starts; connectToService does nothing when already connected
        // or connecting.
        connectToService();
    }

    @Override
    public void onStop() {
        MRGSLog.function();
        // ничего не делаем
    }

    /**
     * Takes a snapshot and clears the queue first, so requests queued while draining wait for the
     * next setup. The queued requests are posted to the UI thread in the order they arrived.
     */
    private void proceedRequestQueue() {
        LinkedList<Runnable> queueCopy = new LinkedList<>(googleRequestQueue);
        // Cleared before running, so a request that queues itself again while still disconnected
        // is not lost and is not run twice.
        googleRequestQueue.clear();
        while (!queueCopy.isEmpty()) {
            MRGSThreadUtil.runOnUiThread(queueCopy.poll());
        }
    }

    /**
     * Needs both the flag from the setup result and the client's own ready state.
     */
    private boolean isBillingAvailable() {
        boolean available = connected && billingClient.isReady();
        MRGSLog.d("isBillingAvailable: " + available);
        return available;
    }

    /**
     * Posts to the UI thread when the client is available; otherwise queues the request and starts
     * a connection.
     */
    final void executeServiceRequest(Runnable runnable) {
        if (isBillingAvailable()) {
            MRGSThreadUtil.runOnUiThread(runnable);
        } else {
            // The request runs after the next setup result, whether or not that setup succeeded.
            googleRequestQueue.add(runnable);
            connectToService();
        }
    }

    /**
     * A response code other than OK leaves the client marked as not connected.
     */
    @Override
    public void onBillingSetupFinished(BillingResult result) {
        connecting = false;
        connected = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
        if (!connected) {
            MRGSLog.d("MRGSGoogleBilling can not connect to billing service " + result.getDebugMessage());
        } else {
            MRGSLog.d("MRGSGoogleBilling onBillingSetupFinished");
        }
        // The queue is drained after both success and failure, so callers waiting on it always get
        // a response.
        proceedRequestQueue();
    }

    /**
     * Both flags are reset so that connectToService can start again.
     */
    @Override
    public void onBillingServiceDisconnected() {
        MRGSLog.d("MRGSGoogleBilling onBillingServiceDisconnected");
        connected = connecting = false;
        // Reconnects only while the app is active; otherwise the next onStart or queued request
        // reconnects.
        if (MRGService.getInstance().isAppActive()) {
            connectToService();
        }
    }

    @Override
    public void startConnection() {
        connectToService();
    }

    /**
     * Starts a connection only when neither connected nor connecting; setup or disconnection
     * clears the connecting flag.
     */
    private void connectToService() {
        MRGSLog.d("MRGSGoogleBilling connectToService: connected=" + connected + " connecting=" + connecting);
        if (!connected && !connecting) {
            connecting = true;
            Log.d("MRGSGoogleBilling", "startConnection");
            // Runs on the single-thread executor; the result arrives through
            // onBillingSetupFinished.
            executor.execute(() -> billingClient.startConnection(this));
        }
    }

    /**
     * Splits the requested SKUs by type, sends one details query per type one after another
     * (in-app first, then subscriptions), and collects all results before calling the listener
     * once.
     */
    static class SkuDetailsCollector implements SkuDetailsResponseListener {

        private final ArrayList<MRGSGoogleBillingProduct> validItems;
        private final Queue<MRGSPair<String, List<String>>> pendingQueries = new LinkedList<>();
        private final BillingClient client;
        /**
         * Maps each requested SKU to its requested type; when a SKU appears twice, the last type
         * wins.
         */
        private final TreeMap<String, String> skusWithTypes = new TreeMap<>();
        private final MRGSSkuDetailsListener listener;

        SkuDetailsCollector(MRGSBankProductsRequest request,
                            BillingClient client,
                            MRGSSkuDetailsListener listener)
        {
            this.client = client;
            this.listener = listener;
            validItems = new ArrayList<>(request.getItems().size());
            List<String> _inapps = new ArrayList<>();
            List<String> _subs = new ArrayList<>();

            for (MRGSPair<String, String> item : request.getItems()) {
                skusWithTypes.put(item.first, item.second);
                // Any type other than "subs" is queried as in-app.
                if (BillingClient.SkuType.SUBS.equals(item.second)) {
                    _subs.add(item.first);
                } else {
                    _inapps.add(item.first);
                }
            }
            if (_inapps.size() > 0) {
                pendingQueries.add(new MRGSPair<>(BillingClient.SkuType.INAPP, _inapps));
            }
            if (_subs.size() > 0) {
                pendingQueries.add(new MRGSPair<>(BillingClient.SkuType.SUBS, _subs));
            }
        }

        /**
         * Each product gets the type from the request map; a returned SKU that was not requested
         * gets a null type.
         */
        private void fillResult(List<SkuDetails> skuDetailsList) {
            for (SkuDetails details : skuDetailsList) {
                MRGSGoogleBillingProduct item = MRGSGoogleBillingProduct.fromGoogleDetails(details);
                // The type is the caller's string from the request, not Play's type.
                item.type = skusWithTypes.get(details.getSku());
                validItems.add(item);
            }
        }

        /**
         * Sends the next pending query with this object as its callback. When no queries are left,
         * it hands the accumulated products to the listener.
         */
        void collect() {
            MRGSPair<String, List<String>> nextQuery = pendingQueries.poll();
            if (nextQuery != null) {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(nextQuery.second).setType(nextQuery.first);
                client.querySkuDetailsAsync(params.build(), this);
            } else {
                listener.onSkuDetailsResponse(validItems);
            }
        }

        /**
         * An error stops the chain: remaining queries are not sent and results already collected
         * are discarded. Example: in-app details succeed, then the subscription query fails, and
         * the listener receives only the error.
         */
        @Override
        public void onSkuDetailsResponse(BillingResult result,
                                         List<SkuDetails> skuDetailsList)
        {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                fillResult(skuDetailsList);
                collect();
            } else {
                String message = "Error loading skuDetails." +
                        " Response code: " + result.getResponseCode();
                MRGSLog.error(message);
                listener.onSkuDetailsError(
                        MRGSBillingError.GoogleBillingError(
                                1,
                                message
                        )
                );
            }
        }

        /**
         * Receives either the full product list or one error per collection run.
         */
        public interface MRGSSkuDetailsListener {
            void onSkuDetailsResponse(List<MRGSGoogleBillingProduct> list);
            void onSkuDetailsError(MRGSError error);
        }
    }
}
