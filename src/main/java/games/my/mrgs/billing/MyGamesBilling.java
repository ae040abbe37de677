/*
 * Implements purchases and product loading on top of a BillingClient that talks to the service
 * host through the shared RestClient. Product loads go through the inner ProductsCollector, which
 * queries the client; returned products are cached by SKU and reported to the delegate, together
 * with any requested SKUs that did not come back. A purchase checks the cached product, the
 * current activity, the current user and the payload size, stores the payload by SKU, fetches a
 * device id and then starts the client's purchase flow. The client reports the outcome through
 * onPurchasesUpdated, which routes it to success, pending, cancel or failure handlers. Each
 * handler builds a result object and posts it to the delegate on the UI thread. A SKU must be
 * loaded before it can be bought, because buyItem fails at once for any SKU not in the cache.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.MRGSBilling.MRGSBillingAvailableCallback;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.Collector;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.mygames.BillingClient;
import games.my.mrgs.billing.internal.mygames.OnProductResponseListener;
import games.my.mrgs.billing.internal.mygames.OnPurchasesUpdatedListener;
import games.my.mrgs.billing.internal.mygames.OperationResult;
import games.my.mrgs.billing.internal.mygames.Product;
import games.my.mrgs.billing.internal.mygames.ProductsParams;
import games.my.mrgs.billing.internal.mygames.Purchase;
import games.my.mrgs.billing.internal.mygames.PurchaseParams;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Passes itself to the client as the purchase listener, so a purchase outcome arrives through
 * onPurchasesUpdated and never as a return value of buyItem.
 */
@SuppressWarnings("WeakerAccess")
final class MyGamesBilling extends MRGSMyGamesBilling implements OnPurchasesUpdatedListener {
    /**
     * Latest request given to buyItemInternal, replaced by each new purchase. It is set before any
     * checks run, so a request that failed validation stays here, and the cancel and error paths
     * read its SKU.
     */
    @Nullable
    private Optional<MRGSBankPurchaseRequest> currentPurchaseRequest = Optional.empty();
    /**
     * Cache filled by successful product loads and keyed by SKU; a later load of the same SKU
     * overwrites the entry. Writes from load callbacks and reads from the background purchase task
     * can overlap, which the concurrent map allows.
     */
    private final Map<String, MyGamesPurchaseItem> products = new ConcurrentHashMap<>();
    /**
     * Developer payloads keyed by product id, written when a purchase starts and read back when a
     * result for that SKU arrives.
     */
    private final PayloadStorage payloads = new PayloadStorage();
    private final BillingClient client;

    @Nullable
    private MRGSBillingDelegate delegate;

    /**
     * Title from the last successful product response, sent as the store title of later purchases;
     * it stays null until a product load succeeds.
     */
    @Nullable
    private String currentWebTitle;
    /**
     * Read once in the constructor and sent with every purchase.
     */
    @Nullable
    private String appsFlyerId;

    /**
     * Casts MRGService.getInstance() to MRGServiceImpl and reads its host, so the service must be
     * initialised before this object is created. The client connection starts here, and later load
     * or buy calls do not wait for it in this class.
     */
    MyGamesBilling() {
        MRGServiceImpl mrgService = (MRGServiceImpl) MRGService.getInstance();
        Context context = MRGService.getAppContext();
        MRGSHost host = mrgService.getHost();
        RestClient restClient = TransferManager.getClient();
        appsFlyerId = mrgService.getAppsFlyerId();

        client = BillingClient.newBuilder(context)
                .setRestClient(restClient)
                .setHost(host)
                .setListener(this)
                .build();

        client.startConnection();
    }

    /**
     * Response code 0 with a list is success and code 1 is a user cancel. Any other case is a
     * failure, including code 0 with a null list. The failure reason prefers the client's message
     * over the bare code: code 0 with null purchases and an empty message gives
     * "onPurchasesUpdated with responseCode: 0".
     */
    @Override
    public void onPurchasesUpdated(@NonNull OperationResult operationResult, @Nullable List<Purchase> purchases) {
        MRGSLog.function();
        if (operationResult.getResponseCode() == 0 && purchases != null) {
            BillingMetrics.logPurchasedEvent();
            // Purchases are handled on a background task, not on the thread that delivered this
            // callback.
            proceedPurchasesAsync(purchases);
        } else if (operationResult.getResponseCode() == 1) {
            BillingMetrics.logCanceledEvent();
            userCanceledPurchases();
        } else {
            BillingMetrics.logFailedEvent();
            @Nullable String debugMessage = operationResult.getResponseMessage();

            String reason;
            if (MRGSStringUtils.isNotEmpty(debugMessage)) {
                reason = "onPurchasesUpdated with debugMessage: " + debugMessage;
            } else {
                reason = "onPurchasesUpdated with responseCode: " + operationResult.getResponseCode();
            }
            proceedPurchasesError(operationResult.getResponseCode(), reason);
        }
    }

    @Override
    public String getBillingName() {
        return "my-games";
    }

    @Override
    public void autoRestoreTransactions(boolean enable) {
        MRGSLog.d(TAG + "#autoRestoreTransactions is not supported.");
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.d(TAG + "#restoreTransaction is not supported.");
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        MRGSLog.d(TAG + "#redeemPromoCode is not supported.");
    }

    /**
     * Reports available without looking at the context; the callback overload below answers the
     * same way whenever a callback is given.
     */
    @Override
    public boolean isBillingAvailable(Context context) {
        return true;
    }

    @Override
    public void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback) {
        if (callback != null) {
            callback.onAvailable(true);
        }
    }

    @Override
    public void requestProductsInfo(@NonNull MRGSBankProductsRequest request) {
        MRGSLog.function();
        // The attempt is recorded for integration diagnostics before validation, so rejected
        // requests are counted too.
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();

        if (request == null || request.isEmpty()) {
            // An empty or null request fails with code 3 through the delegate on the UI thread,
            // and the client is not contacted.
            callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(MRGSBillingError.MRGSBillingError(3, "productsRequest with empty products")));
            return;
        }


        // The success list holds only products the client returned. They are cached before the
        // delegate is told, so getProductInfo and buyItem can already find them when the delegate
        // reacts.
        new ProductsCollector(client, request).collect(new Collector.ResultCallback<List<MyGamesPurchaseItem>>() {
            @Override
            public void onSuccess(List<MyGamesPurchaseItem> itemsInfo) {
                for (MyGamesPurchaseItem info : itemsInfo) {
                    addProductInfo(info);
                }

                List<String> invalidItems = new LinkedList<>();

                // Any requested SKU missing from the returned products is reported as invalid. For
                // example, a request for a and b where the client returns only a yields product a
                // and the invalid list [b].
                Set<String> validSkus = new HashSet<>();
                for (MyGamesPurchaseItem info : itemsInfo) {
                    validSkus.add(info.getSku());
                }

                for (MRGSPair<String, String> pair : request.getItems()) {
                    if (!validSkus.contains(pair.first))
                        invalidItems.add(pair.first);
                }

                BankProductsResponse productsResponse = BankProductsResponse.newInstance(itemsInfo, invalidItems);
                callLoadProductsFinishedDelegate(productsResponse);
            }

            @Override
            public void onFailed(MRGSError error) {
                // On failure nothing is cached, and the collector's error goes to the delegate
                // unchanged.
                BankProductsResponse productsResponse = BankProductsResponse.newInstance(error);
                callLoadProductsFinishedFailedDelegate(productsResponse);
            }
        });
    }

    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        List<MRGSBillingProduct> result = new ArrayList<>(products.size());
        for (MyGamesPurchaseItem value : products.values()) {
            result.add(value);
        }
        return result;
    }

    @Override
    public MRGSBillingProduct getProductInfo(@Nullable String sku) {
        // ConcurrentHashMap rejects null keys, so a null SKU returns null here instead of
        // throwing. An unknown SKU also gives null.
        return sku != null ? products.get(sku) : null;
    }

    @Override
    public void buyItem(@NonNull String sku) {
        MRGSLog.function();
        // The empty payload passes the size check and is stored like any other payload.
        buyItem(sku, "");
    }

    @Override
    public void buyItem(@NonNull String sku, String developerPayload) {
        MRGSLog.function();
        // A null SKU fails through the delegate with code 3 and no product, even though the
        // parameter is marked @NonNull.
        if (null == sku) {
            requestFail(MRGSBillingError.MRGSBillingError(3,
                    "Sku can not be null"), null);
            return;
        }
        MRGSBankPurchaseRequest request = new MRGSBankPurchaseRequest(sku, developerPayload);
        buyItemInternal(request);
    }

    @Override
    public void buyItem(@NonNull MRGSBankPurchaseRequest request) {
        if (request == null) {
            requestFail(MRGSBillingError.MRGSBillingError(3,
                    "MRGSBankPurchaseRequest can not be null"), null);
            return;
        }
        buyItemInternal(request);
    }

    @Override
    public void setDelegate(final MRGSBillingDelegate delegate) {
        MRGSLog.function();
        // The delegate is read only when each posted runnable runs, so a delegate replaced before
        // then receives the pending results; setting null drops them.
        this.delegate = delegate;
    }

    @Override
    public void openSubscriptionManager(@NonNull Activity activity) {
        MRGSLog.d("Not supported yet for my-games billing");
    }

    private void addProductInfo(MyGamesPurchaseItem item) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + item.getSku() + "; item: " + item);
        // A put replaces any earlier entry for the same SKU.
        products.put(item.getSku(), item);
        MRGSLog.d("size: " + products.size());
    }

    private void buyItemInternal(final MRGSBankPurchaseRequest request) {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();
        // Stored before the checks so that cancel and error callbacks can still look up this SKU,
        // even if the flow never starts.
        currentPurchaseRequest = Optional.of(request);
        final String sku = request.getProductId();
        // The cast holds because only MyGamesPurchaseItem values are cached. An SKU not loaded
        // through requestProductsInfo fails here with code 3 and a placeholder BillingProduct.
        final MyGamesPurchaseItem purchaseItem = (MyGamesPurchaseItem) getProductInfo(sku);
        if (purchaseItem == null) {
            requestFail(MRGSBillingError.MRGSBillingError(3, "Invalid SKU: " + sku), new BillingProduct(sku));
            return;
        }

        // Launching the purchase needs the foreground activity; without one the request fails with
        // code 1.
        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            requestFail(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null"), purchaseItem);
            return;
        }

        // The user id is sent with the purchase, so a purchase without a signed-in user fails
        // before anything is stored.
        final Optional<String> userIdOptional = MRGSUsers.getInstance().getCurrentUserIdOptional();
        if (!userIdOptional.isPresent()) {
            requestFail(MRGSBillingError.unknownUser(), purchaseItem);
            return;
        }

        final String devPayload = request.getDeveloperPayload().orElse(null);
        // The limit counts encoded bytes, not characters. With Android's default UTF-8, 128
        // Cyrillic letters take 256 bytes and are rejected, while 255 ASCII characters pass. A
        // null payload skips the check.
        if (devPayload != null && devPayload.getBytes().length > 255) {
            requestFail(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"), purchaseItem);
            return;
        }

        // Saved under the product id so that success, pending and failure results can return the
        // payload to the delegate.
        payloads.putPayload(request.getProductId(), devPayload);

        // The purchasing metric is logged before the asynchronous device id lookup, so it is
        // counted even if the flow never launches.
        BillingMetrics.logPurchasingEvent();
        // The purchase flow starts only when the device id arrives. The activity, user id and
        // payload used are the ones captured when buyItem ran.
        MRGSDevice.getInstance().getOpenUDID(new MRGSDevice.MRGSDeviceOpenIdListener() {
            @Override
            public void onGetOpenId(String openId) {
                // The store title is whatever the last product response returned. The auth token
                // is read at launch time rather than when buyItem is called.
                PurchaseParams billingFlowParams = PurchaseParams.newBuilder()
                        .setProduct(purchaseItem.getProduct())
                        .setAppId(MRGSApplication.getInstance().getAppId())
                        .setUserId(userIdOptional.get())
                        .setDeveloperPayload(devPayload)
                        .setMyGameAuthToken(games.my.mrgs.billing.internal.mygames.BillingUtils.retrieveMyGamesAuthToken())
                        .setDeviceId(openId)
                        .setCountry(MRGSDevice.getInstance().getCountry())
                        .setLanguage(MRGSDevice.getInstance().getLanguage())
                        .setAppVersionName(MRGSApplication.getInstance().getApplicationVersion())
                        .setAppVersionCode(MRGSApplication.getInstance().getApplicationBuild())
                        .setStoreTitle(currentWebTitle)
                        .setAppsFlyerId(appsFlyerId)
                        .build();

                // The outcome comes back later through onPurchasesUpdated and not from this call.
                client.purchase(activity, billingFlowParams);
            }
        });
    }

    private void logPurchase(String productInfo, String purchaseData, String payload) {
        MRGSLog.function();
        MRGSLog.d("productInfo = " + productInfo);
        MRGSLog.d("purchaseData = " + purchaseData);
        MRGSLog.d("payload = " + payload);
    }

    /**
     * Client failures are attributed to the last requested SKU. With no request, the lookup of ""
     * returns null, so the failure carries no product.
     */
    private void proceedPurchasesError(int responseCode, String reason) {
        MRGSLog.function();
        MRGSLog.error("proceedPurchasesError: " + reason);
        MRGSBillingProduct purchaseItem = getProductInfo(currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getProductId() : "");
        MRGSError billingError = MRGSBillingError.MyGamesBillingError(responseCode, reason);
        requestFail(billingError, purchaseItem);
    }

    private void proceedPurchasesAsync(List<Purchase> purchases) {
        MRGSLog.function();
        // The copy is taken before switching threads, so later changes to the caller's list do not
        // affect the loop. Purchases are processed one after another within a single background
        // task.
        final LinkedList<Purchase> list = new LinkedList<>(purchases);
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                for (Purchase purchase : list) {
                    proceedPurchase(purchase);
                }
            }
        });
    }

    /**
     * Uses the cached product, or a placeholder built from the SKU, together with the stored
     * payload or "". Unlike a completed purchase, the cached item is not changed.
     */
    private void purchasePending(Purchase purchase) {
        BankTransaction transaction = new BankTransaction();
        transaction.setTransactionId(purchase.getOrderId());
        transaction.setRawPurchaseResult(purchase.getOriginalJson());
        MRGSBillingProduct item = getProductInfo(purchase.getSku());
        if (item == null) {
            item = new BillingProduct(purchase.getSku());
        }
        final String devPayload = payloads.getPayload(purchase.getSku()).orElse("");
        callPurchasePendingDelegate(new BankPurchaseResult(purchase.getSku(), item, transaction, devPayload));
    }

    /**
     * Only states 0, 1 and 2 lead to a delegate call; any other state is ignored.
     */
    private void proceedPurchase(@NonNull Purchase purchase) {
        MRGSLog.function();
        // purchase states: 0 - unspecified, 1 - purchased, 2 - pending
        switch (purchase.getPurchaseState()) {
            case 1:
                purchaseComplete(purchase);
                break;
            case 0: {
                MRGSError errorResult = MRGSBillingError.MRGSBillingError(0,
                        "proceedPurchase UNSPECIFIED_STATE");
                requestFail(errorResult, getProductInfo(purchase.getSku()));
                break;
            }
            case 2:
                purchasePending(purchase);
                break;
            default:
                break;
        }
    }

    /**
     * Needs the SKU in the cache. The transaction id and raw purchase JSON are written onto the
     * cached item itself, so a later getProductInfo for this SKU returns them.
     */
    private void purchaseComplete(@NonNull Purchase purchase) {
        MRGSLog.function();
        MyGamesPurchaseItem purchaseItem = (MyGamesPurchaseItem) getProductInfo(purchase.getSku());
        if (purchaseItem == null) {
            requestFail(MRGSBillingError.MRGSBillingError(3, "[MRGS] purchaseComplete. Purchase item is null"), getProductInfo(purchase.getSku()));
            return;
        }
        final String productInfo = purchaseItem.getProduct().getOriginalJson();
        final String purchaseData = purchase.getOriginalJson();
        final String payload = payloads.getPayload(purchase.getSku()).orElse("");
        logPurchase(productInfo, purchaseData, payload);

        BankTransaction transaction = new BankTransaction();
        transaction.setTransactionId(purchase.getOrderId());
        transaction.setRawPurchaseResult(purchase.getOriginalJson());

        purchaseItem.transactionId = transaction.getTransactionId();
        purchaseItem.rawPurchaseInfo = transaction.getRawPurchaseResult();

        // The result is always present, so the delegate is always called here.
        callPurchaseSuccessfulDelegate(Optional.of(new BankPurchaseResult(purchaseItem.getSku(),
                purchaseItem, transaction, payload)));
    }

    /**
     * The error text is logged and sent to the server through the pay log before the delegate is
     * told. With no product, the result carries sku "" and payload "".
     */
    private void requestFail(@NonNull MRGSError billingError, @Nullable MRGSBillingProduct purchaseItem) {
        MRGSLog.function(true);
        String errorDescription = "Answer from server " + billingError.getErrorText();
        MRGSPayLog.log("requestFail", errorDescription, purchaseItem);
        MRGSPayLog.instance().sendToServer(billingError.getErrorText());
        String sku = purchaseItem != null ? purchaseItem.getSku() : "";
        final Optional<String> devPayload = payloads.getPayload(purchaseItem != null ? purchaseItem.getSku() : null);
        callPurchaseFailedDelegate(new BankPurchaseResult(sku, purchaseItem, billingError, devPayload.orElse("")));
    }

    /**
     * Uses the payload of the current request rather than the stored one. With no earlier request,
     * the result has sku "", a null product and payload "".
     */
    private void userCanceledPurchases() {
        MRGSLog.function();
        final String sku = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getProductId() : "";
        MRGSBillingProduct purchaseItem = getProductInfo(sku);
        MRGSError billingError = MRGSBillingError.MRGSBillingError(0,
                "User canceled purchase");
        Optional<String> devPayload = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getDeveloperPayload() : Optional.of("");
        devPayload = devPayload != null && devPayload.isPresent() ? devPayload : Optional.of("");
        callPurchaseCanceledDelegate(new BankPurchaseResult(sku, purchaseItem, billingError, devPayload.get()));
    }

    /**
     * This helper and the ones below all post to the UI thread and check the delegate inside the
     * runnable. Results are therefore delivered on the UI thread, and they are silently dropped
     * while no delegate is set.
     */
    private void callLoadProductsFinishedDelegate(final MRGSBankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onReceiveProductsResponse(response);
                }
            }
        });
    }

    private void callLoadProductsFinishedFailedDelegate(final MRGSBankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onReceiveProductsError(response);
                }
            }
        });
    }

    /**
     * An empty result is dropped with no delegate call.
     */
    private void callPurchaseSuccessfulDelegate(final Optional<BankPurchaseResult> result) {
        if (!result.isPresent()) {
            return;
        }
        final MRGSBankPurchaseResult bankPurchaseResult = result.get();
        MRGSThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onReceiveSuccessfulPurchase(bankPurchaseResult);
                }
            }
        });
    }

    private void callPurchaseFailedDelegate(final BankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onReceiveFailedPurchase(result);
                }
            }
        });
    }

    private void callPurchaseCanceledDelegate(final BankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onReceiveCancelledPurchase(result);
                }
            }
        });
    }

    private void callPurchasePendingDelegate(final BankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onReceivePendingPurchase(result);
                }
            }
        });
    }

    /**
     * Gathers product details for one request. Results go to the callback given to collect, and
     * the response title is stored in the outer billing's currentWebTitle.
     */
    protected class ProductsCollector implements Collector<List<MyGamesPurchaseItem>>, OnProductResponseListener {
        private final BillingClient client;
        /**
         * Maps each requested SKU to its type. A duplicate SKU keeps the type of its last
         * occurrence.
         */
        private final Map<String, String> skusWithTypes = new TreeMap<>();
        private final Queue<List<String>> query;
        private final ArrayList<MyGamesPurchaseItem> validItems;
        private ResultCallback<List<MyGamesPurchaseItem>> callback;

        /**
         * All SKUs go into a single chunk. The queue therefore holds one list, or none when the
         * request has no items.
         */
        ProductsCollector(@NonNull BillingClient client, @NonNull MRGSBankProductsRequest request) {
            this.client = client;
            this.query = new LinkedList<>();
            validItems = new ArrayList<>(request.getItems().size());

            List<String> chunk = new ArrayList<>();
            for (MRGSPair<String, String> pair : request.getItems()) {
                skusWithTypes.put(pair.first, pair.second);
                chunk.add(pair.first);
            }
            if (chunk.size() > 0) {
                query.add(chunk);
            }
        }

        @Override
        public void collect(ResultCallback<List<MyGamesPurchaseItem>> callback) {
            this.callback = callback;

            List<String> skus = query.poll();
            if (skus != null) {
                ProductsParams params = ProductsParams.newBuilder()
                        .setSkus(skus)
                        .setAppId(MRGSApplication.getInstance().getAppId())
                        .build();
                client.queryProducts(params, this);
            } else {
                callback.onSuccess(validItems);
            }
        }

        /**
         * Code 0 counts as success even with null products, which gives an empty list. Any other
         * code fails with error code 1 and puts the client's code in the message. The callback
         * fires after this single response, and no further chunk is polled.
         */
        @Override
        public void onProductsResponse(@NonNull OperationResult result, @Nullable String title, @Nullable List<Product> products) {
            if (result.getResponseCode() == 0) {
                if (products != null) {
                    fillResult(products);
                }
                MRGSLog.d("Loading skuDetails OK. Result: title - " + title + " products - " + products);
                currentWebTitle = title;

                callback.onSuccess(validItems);
            } else {
                String message = "Error loading skuDetails. Response code: " + result.getResponseCode();
                MRGSLog.error(message);
                callback.onFailed(MRGSBillingError.MyGamesBillingError(1, message));
            }
        }

        private void fillResult(List<Product> products) {
            for (Product product : products) {
                // The type comes from the requested pairs by SKU. A returned product whose SKU was
                // not requested gets a null type.
                MyGamesPurchaseItem item = MyGamesPurchaseItem.from(product);
                item.type = skusWithTypes.get(product.getSku());

                validItems.add(item);
            }
        }
    }
}
