/*
 * Connects the MRGS billing layer to Huawei In-App Purchases. It loads product details in batches,
 * starts purchase intents, sends each completed purchase to the MRGS server as a receipt, then
 * consumes or confirms the item and reports every outcome to the delegate on the UI thread. Calls
 * that need the store are queued in pendingActions until connectToService gets an answer from
 * isEnvReady. Server answers come back through requestSuccess and requestFail, which lead to
 * consumePurchase or acknowledgeBoughtItem; these post the result kept in pendingResults. Restore
 * pushes owned purchases through the same proceedPurchase path and counts pendingPurchases down to
 * completion, and both buying and restoring need products already cached in loadedProducts.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.entity.StartIapActivityReq;
import com.huawei.hms.support.api.client.Status;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.BillingCallbacks;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.PriceTypeMapper;
import games.my.mrgs.billing.internal.ProductRecord;
import games.my.mrgs.billing.internal.ReceiptTracker;
import games.my.mrgs.billing.internal.huawei.HuaweiBillingProxyActivity;
import games.my.mrgs.billing.internal.huawei.StatusFix;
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
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class HuaweiBilling extends MRGSBilling implements BillingApi, BillingListener, BillingCallbacks {
    private static final String TAG = "i";
    private final IapClient iapClient;
    private boolean connected;
    private boolean connecting;
    private boolean autoRestore;
    private volatile boolean restoreRunning;

    private Optional<MRGSBillingDelegate> delegate = Optional.empty();

    /**
     * Maps SKU to the cached ProductRecord; getProductInternal casts the values back to
     * ProductRecord, so only records should be stored here, and a later load of the same SKU
     * replaces the earlier entry.
     */
    private final ConcurrentHashMap loadedProducts = new ConcurrentHashMap(); //<sku, ProductDetails>
    /**
     * Holds the owned purchases found by a restore; each success, pending or failure notification
     * removes one entry while restoreRunning is set, and emptying it ends the restore.
     */
    private final ConcurrentLinkedQueue<PurchaseResultInfo> pendingPurchases = new ConcurrentLinkedQueue<>();
    /**
     * Remembers which transaction ids the server has already verified for which user, so
     * proceedPurchase can skip a second receipt check for the same purchase and user.
     */
    private final ReceiptTracker transactionStore = new ReceiptTracker();
    /**
     * Actions that need the store connection wait here until onEnvReady or onBillingSetupFailed
     * drains them onto the UI thread.
     */
    private final ConcurrentLinkedQueue<Runnable> pendingActions = new ConcurrentLinkedQueue<>();

    /**
     * Last successful isEnvReady answer, kept so receipts can carry its carrier id.
     */
    private IsEnvReadyResult envReadyResult = null;
    /**
     * Most recent purchase request; cancel and error paths that have no SKU of their own fall back
     * to its product id.
     */
    private Optional<MRGSBillingEntities.MRGSBankPurchaseRequest> pendingRequest = Optional.empty();

    /**
     * SKU to the latest purchase result waiting for the consume or ownership check to finish; a
     * newer purchase of the same SKU overwrites it.
     */
    private final Map<String, Optional<MRGSBillingEntities.MRGSBankPurchaseResult>> pendingResults = new ConcurrentHashMap<>();
    /**
     * SKUs whose receipt is currently being checked by the server; proceedPurchase adds one before
     * sending and requestSuccess or requestFail removes it.
     */
    private final List<String> pendingSkus = Collections.synchronizedList(new ArrayList<>());
    private final PayloadStorage payloadStorage = new PayloadStorage();

    /**
     * Creates the IAP client from the application context and turns on pending-purchase support
     * before any request can be made.
     */
    HuaweiBilling() {
        MRGSLog.d(TAG + " init");

        iapClient = Iap.getIapClient(MRGService.getAppContext());
        iapClient.enablePendingPurchase();
    }

    /**
     * Delivers a successful purchase to the delegate and, during a restore, counts one restored
     * purchase as handled; when the last one is counted the restore is marked finished and the
     * delegate is told.
     */
    private void notifySuccessfulPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        if (delegate.isPresent()) {
            delegate.get().onReceiveSuccessfulPurchase(result);
        }

        if (restoreRunning) {
            pendingPurchases.poll();
            if (pendingPurchases.isEmpty()) {
                restoreRunning = false;
                notifyRestoreCompleted();
            }
        }
    }

    /**
     * Only stores the flag; postProductsResponse reads it after every products response to decide
     * whether to start a restore.
     */
    @Override
    public final void autoRestoreTransactions(final boolean autoRestoreTransactions) {
        MRGSLog.d(TAG + " autoRestoreTransactions is " + (autoRestoreTransactions ? "enabled" : "disabled"));
        this.autoRestore = autoRestoreTransactions;
    }

    /**
     * Delegates to the two-argument overload with an empty payload, which still counts as a
     * non-null payload for the length check and storage.
     */
    @Override
    public final void buyItem(final String productSku) {
        MRGSLog.function();
        buyItem(productSku, "");
    }

    /**
     * Returns a new list built from the map's values, so callers get a snapshot that later loads
     * do not change.
     */
    @Override
    public final List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        return new ArrayList<>(loadedProducts.values());
    }

    /**
     * Returns null rather than an empty Optional when the SKU is null or not loaded.
     */
    @Override
    public final MRGSBillingProduct getProductInfo(final String productSku) {
        return getProductInternal(productSku).orElse(null);
    }

    /**
     * Reports only the last known connection flag; it does not start a connection, unlike the
     * callback overload.
     */
    @Override
    public final boolean isBillingAvailable(final Context context) {
        MRGSLog.function();
        MRGSLog.d("isBillingAvailable: " + connected);
        return connected;
    }

    /**
     * Starting the host triggers a connection attempt; connectToService returns at once if one is
     * already made or under way.
     */
    @Override
    public final void onStart() {
        MRGSLog.function();
        connectToService();
    }

    @Override
    public final void onStop() {
        MRGSLog.function();
    }

    /**
     * Opens the store's management screen through a client bound to the given activity; a null
     * result is ignored and a failure is only logged, so the caller gets no signal either way.
     */
    @Override
    public final void openSubscriptionManager(final Activity activity) {
        StartIapActivityReq request = new StartIapActivityReq();
        request.setType(2);
        Iap.getIapClient(activity)
                .startIapActivity(request)
                .addOnSuccessListener(result -> {
                    if (result != null) {
                        result.startActivity(activity);
                    }
                })
                .addOnFailureListener(e -> MRGSLog.d("Huawei " + "startIapActivity onFailure: " + e.getMessage()));
    }

    /**
     * Server rejected a receipt check. With no storeId the SKU comes from the last purchase
     * request; if that SKU is loaded only it leaves pendingSkus, otherwise every in-flight SKU is
     * dropped so later purchases are not blocked forever.
     */
    @Override
    public final void requestFail(final int requestId, final String errorJson, final String storeId, final MRGSMap payloadJson) {
        String sku = null;
        if (storeId == null) {
            sku = pendingRequest.isPresent() ? pendingRequest.get().getProductId() : null;
        } else {
            sku = storeId;
        }

        final Optional<ProductRecord> productRecord = getProductInternal(sku);
        if (productRecord.isPresent()) {
            pendingSkus.remove(sku);
        } else {
            pendingSkus.clear();
        }
        reportPurchaseError(MRGSBillingError.MRGSBillingError(requestId, errorJson), productRecord.isPresent() ? productRecord.get() : null);
    }

    /**
     * Loads product details for the requested SKUs; an empty request is answered at once with an
     * error of code 3 and no store call.
     */
    @Override
    public final void requestProductsInfo(final MRGSBillingEntities.MRGSBankProductsRequest productsRequest) {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();

        if (productsRequest.isEmpty()) {
            postProductsError(BankProductsResponse.newInstance(MRGSBillingError.MRGSBillingError(3, "productsRequest with empty products")));
            return;
        }

        // Each call builds a fresh loader, so concurrent requests do not share batches or
        // collected products.
        final Runnable action = () -> new ProductsInfoLoader(productsRequest, iapClient, new ProductsRequestCallback(productsRequest, this)).loadNextBatch();

        MRGSLog.d("isBillingAvailable: " + connected);
        // When not yet connected the load is queued and a connection attempt is started; the
        // queued action runs after setup whether or not it succeeded.
        if (connected) {
            MRGSThreadUtil.runOnUiThread(action);
        } else {
            pendingActions.add(action);
            connectToService();
        }
    }

    /**
     * Server accepted a receipt. An unknown SKU is reported as an error and clears all in-flight
     * SKUs; a known SKU leaves pendingSkus and moves on to consuming or ownership checking.
     */
    @Override
    public final void requestSuccess(final String responseText, final String storeId, final MRGSMap payloadJson) {
        MRGSLog.function(true);
        MRGSLog.d(TAG + " requestSuccess answer: " + responseText);

        final Optional<ProductRecord> productRecord = getProductInternal(storeId);
        if (!productRecord.isPresent()) {
            final MRGSError error = MRGSBillingError.MRGSBillingError(3, "Unknown sku: " + storeId);
            pendingSkus.clear();
            reportPurchaseError(error, new BillingProduct(storeId));
            return;
        }

        pendingSkus.remove(storeId);
        final ProductRecord record = productRecord.get();
        MRGSLog.function(true);
        // Consumables are consumed so they can be bought again; every other type is marked
        // verified for the current user first, so a later restore of the same transaction skips
        // the server check.
        if (record.getType().equals("cons")) {
            consumeBoughtItem(record);
        } else {
            transactionStore.markVerified(record.transactionId, MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
            acknowledgeBoughtItem(record);
        }
    }

    /**
     * Re-reports owned purchases of all three price types. It needs loaded products, because
     * proceedPurchase drops SKUs it cannot find, and ignores a call while a restore is already
     * running.
     */
    @Override
    public final void restoreTransaction() {
        MRGSLog.function();

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).restoreTransactions();

        if (loadedProducts.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
            return;
        }

        if (restoreRunning) {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }

        // Set before the action is queued so a second call made while waiting for the connection
        // is rejected too.
        restoreRunning = true;
        // The queue is cleared inside the background task, right before querying, so leftovers
        // from an earlier restore cannot count toward this one.
        final Runnable action = () -> MRGSThreadUtil.invokeInBackground(() -> {
            pendingPurchases.clear();
            new RestoreTransactionsTask(iapClient, new RestoreRequestCallback(this)).restoreNextType();
        });
        MRGSLog.d("isBillingAvailable: " + connected);
        if (connected) {
            MRGSThreadUtil.runOnUiThread(action);
        } else {
            pendingActions.add(action);
            connectToService();
        }
    }

    @Override
    public final void setDelegate(final MRGSBillingDelegate delegate) {
        MRGSLog.function();
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public final void startConnection() {
        connectToService();
    }

    /**
     * Pending purchases are posted to the UI thread like every other delegate callback.
     */
    private void postPendingPurchase(BankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> notifyPendingPurchase(result));
    }

    /**
     * Static helper used by ProductsRequestCallback to write into this instance's cache; an entry
     * with the same SKU is replaced.
     */
    static void cacheProduct(HuaweiBilling billing, ProductRecord item) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + item.getSku() + "; item: " + item);
        billing.loadedProducts.put(item.getSku(), item);
        MRGSLog.d("size: " + billing.loadedProducts.size());
    }

    /**
     * Starts at most one isEnvReady request at a time; the connecting flag blocks repeats until
     * the success or failure handler clears it.
     */
    private void connectToService() {
        MRGSLog.d(TAG + " connectToService: connected=" + connected + " connecting=" + connecting);

        if (connected || connecting) {
            return;
        }
        connecting = true;

        iapClient.isEnvReady(true)
                .addOnSuccessListener(isEnvReadyResult -> onEnvReady(isEnvReadyResult))
                .addOnFailureListener(this::onBillingSetupFailed);
    }

    /**
     * Same restore bookkeeping as notifySuccessfulPurchase, so a pending purchase also counts as
     * one handled restored item.
     */
    private void notifyPendingPurchase(final MRGSBillingEntities.MRGSBankPurchaseResult result) {
        if (delegate.isPresent()) {
            delegate.get().onReceivePendingPurchase(result);
        }

        if (restoreRunning) {
            pendingPurchases.poll();
            if (pendingPurchases.isEmpty()) {
                restoreRunning = false;
                notifyRestoreCompleted();
            }
        }
    }

    /**
     * A null SKU is reported as an error with no product and no store call; any other value goes
     * through startPurchase's checks.
     */
    @Override
    public final void buyItem(final String productSku, final String developerPayload) {
        MRGSLog.function();
        if (productSku == null) {
            reportPurchaseError(MRGSBillingError.MRGSBillingError(3, "Sku can not be null"), null);
            return;
        }

        startPurchase(new MRGSBillingEntities.MRGSBankPurchaseRequest(productSku, developerPayload));
    }

    /**
     * When already connected the callback runs on the calling thread; otherwise the answer is
     * delayed until the connection attempt ends and reflects its outcome, so the callback may
     * receive false.
     */
    @Override
    public final void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback) {
        MRGSLog.d("isBillingAvailable: " + connected);
        if (connected) {
            if (callback != null) {
                MRGSLog.d("isBillingAvailable: " + connected);
                callback.onAvailable(connected);
            }
            return;
        }

        // The action hops to the UI thread again so the callback always runs there, even though
        // the drain already posts it to the UI thread.
        final Runnable action = () -> MRGSThreadUtil.runOnUiThread(() -> notifyAvailable(callback));
        MRGSLog.d("isBillingAvailable: " + connected);
        if (connected) {
            MRGSThreadUtil.runOnUiThread(action);
        } else {
            pendingActions.add(action);
            connectToService();
        }
    }

    /**
     * Treats only return code 0 as connected, stores the result for its carrier id, logs the
     * status on failure, then runs every queued action.
     */
    private void onEnvReady(IsEnvReadyResult result) {
        connecting = false;
        connected = result.getReturnCode() == 0;

        envReadyResult = result;
        if (!connected) {
            Status s = result.getStatus();
            int code = s != null ? s.getStatusCode() : -1;
            String message = s != null ? s.getStatusMessage() : "unknown error";
            MRGSLog.d(TAG + String.format(" can not connect to billing service cause code=%d and message=%s ", code, message));
        } else {
            MRGSLog.d(TAG + " onBillingSetupFinished");
        }

        // The queue is copied and emptied first so each waiting action runs once; actions that
        // check the connection themselves can still see a failure.
        final LinkedList<Runnable> actions = new LinkedList<>(pendingActions);
        pendingActions.clear();

        while (!actions.isEmpty()) {
            MRGSThreadUtil.runOnUiThread(actions.poll());
        }
    }

    /**
     * Any setup failure clears both flags so the next call tries again; status codes only change
     * the log text.
     */
    private void onBillingSetupFailed(Exception e) {
        MRGSLog.d(TAG + " onBillingSetupFailed");
        connecting = false;
        connected = false;
        if (e instanceof IapApiException) {
            IapApiException apiException = (IapApiException) e;
            Status status = apiException.getStatus();
            if (status.getStatusCode() == 60050) {
                MRGSLog.d(TAG + " connection failed, case: " + e);
            } else if (status.getStatusCode() == 60054) {
                // The current region does not support HUAWEI IAP.
                MRGSLog.d(TAG + " connection failed, case: " + "The current region does not support HUAWEI IAP.");
            } else {
                MRGSLog.d(TAG + " connection failed, case: " + e);
            }
        } else {
            MRGSLog.d(TAG + " connection failed, case: " + e);
        }
        // Queued actions still run after a failure, so waiting callers get their own error or a
        // false availability instead of hanging.
        final LinkedList<Runnable> actions = new LinkedList<>(pendingActions);
        pendingActions.clear();

        while (!actions.isEmpty()) {
            MRGSThreadUtil.runOnUiThread(actions.poll());
        }
    }

    /**
     * Checks the request itself for null here; a null SKU inside the request is caught later by
     * startPurchase, which cannot find it in the cache.
     */
    @Override
    public final void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest) {
        if (purchaseRequest == null) {
            reportPurchaseError(MRGSBillingError.MRGSBillingError(3, "MRGSBankPurchaseRequest can not be null"), null);
            return;
        }

        startPurchase(purchaseRequest);
    }

    /**
     * Runs on the UI thread; products have already been cached by the callback, so an automatic
     * restore started here passes restoreTransaction's empty-cache check.
     */
    private void postProductsResponse(BankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsResponse(response);
            }
            if (autoRestore) {
                restoreTransaction();
            }
        });
    }

    /**
     * An empty result, as when consume or ownership checking finds no saved result for the SKU,
     * posts nothing.
     */
    private void postSuccessfulPurchase(final Optional<MRGSBillingEntities.MRGSBankPurchaseResult> result) {
        if (!result.isPresent()) {
            return;
        }
        final MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult = result.get();
        MRGSThreadUtil.runOnUiThread(() -> notifySuccessfulPurchase(purchaseResult));
    }

    /**
     * Products errors reach the delegate only; they never start a restore.
     */
    private void postProductsError(BankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(response);
            }
        });
    }

    private void postFailedPurchase(BankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> notifyFailedPurchase(result));
    }

    /**
     * Cancellations go straight to the delegate and, unlike failures, do not take part in restore
     * counting.
     */
    private void postCancelledPurchase(BankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveCancelledPurchase(result);
            }
        });
    }

    /**
     * Failures count toward a running restore as well, so one broken restored purchase does not
     * keep the restore open.
     */
    private void notifyFailedPurchase(final MRGSBillingEntities.MRGSBankPurchaseResult result) {
        if (delegate.isPresent()) {
            delegate.get().onReceiveFailedPurchase(result);
        }

        if (restoreRunning) {
            pendingPurchases.poll();
            if (pendingPurchases.isEmpty()) {
                restoreRunning = false;
                notifyRestoreCompleted();
            }
        }
    }

    /**
     * Always posts to the UI thread, even when called from a restore callback running elsewhere.
     */
    private void notifyRestoreCompleted() {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onTransactionsRestoreCompleted();
            }
        });
    }

    /**
     * A null SKU is checked before the map lookup, since a concurrent map rejects null keys.
     */
    private Optional<ProductRecord> getProductInternal(final String productSku) {
        MRGSLog.function();
        final ProductRecord item;
        if (null != productSku && loadedProducts.containsKey(productSku)) {
            item = (ProductRecord) loadedProducts.get(productSku);
        } else {
            item = null;
        }
        MRGSLog.d("getProductInfoInternal item is: " + item);

        return Optional.ofNullable(item);
    }

    /**
     * Looks up the user's owned purchases of the item's price type to get the purchase token that
     * consumption needs; every failure along the way becomes a purchase error for the item.
     */
    private void consumeBoughtItem(final ProductRecord item) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(() -> {
            final OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
            ownedPurchasesReq.setPriceType(PriceTypeMapper.toPriceType(item.type));

            Task<OwnedPurchasesResult> task = iapClient.obtainOwnedPurchases(ownedPurchasesReq);
            task.addOnSuccessListener(ownedPurchasesResult -> {
                InAppPurchaseData inAppPurchaseData = null;
                if (ownedPurchasesResult != null && ownedPurchasesResult.getInAppPurchaseDataList() != null) {
                    // Process the item list of the products successfully owned by the user.
                    for (int i = 0; i < ownedPurchasesResult.getInAppPurchaseDataList().size(); i++) {
                        // The item list and the purchase data list are read by the same index, so
                        // the data at i belongs to the SKU at i; the first match is used.
                        if (item.sku.equals(ownedPurchasesResult.getItemList().get(i))) {
                            try {
                                inAppPurchaseData = new InAppPurchaseData(ownedPurchasesResult.getInAppPurchaseDataList().get(i));
                            } catch (Exception e) {
                                MRGSLog.d(TAG + " consumeBoughtItemAsync(item), parse purchaseData failed: " + e);
                            }
                            break;
                        }
                    }
                    // A parse failure leaves the data null and lands here, so it is reported the
                    // same way as a SKU that was not found.
                    if (inAppPurchaseData != null) {
                        consumePurchase(inAppPurchaseData, item);
                    } else {
                        reportPurchaseError(MRGSBillingError.HuaweiError(1, "inAppPurchaseData, inAppPurchaseData is null "), item);
                    }
                } else {
                    reportPurchaseError(MRGSBillingError.HuaweiError(1, "consumeBoughtItemAsync(item), failed: result is empty"), item);
                }
            }).addOnFailureListener(e -> {
                reportPurchaseError(MRGSBillingError.HuaweiError(1, "consumeBoughtItemAsync(item), failed: " + e), item);
            });
        });
    }

    /**
     * Parsing and receipt building are moved off the calling thread.
     */
    private void proceedPurchaseInBackground(final PurchaseResultInfo purchases) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(() -> proceedPurchase(purchases));
    }

    /**
     * Validates a purchase and then asks the store for a purchase intent. Checks run in order: SKU
     * loaded, current activity present, user known, payload within 255 bytes; the first failure is
     * reported and stops the purchase.
     */
    private void startPurchase(final MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        MRGSLog.function();

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();

        // Saved before any check so error and cancel paths that only know the last request can
        // still name its SKU.
        pendingRequest = Optional.of(request);
        final Activity activity = MRGService.getInstance().getCurrentActivity();

        final Optional<ProductRecord> productRecord = getProductInternal(request.getProductId());
        if (!productRecord.isPresent()) {
            reportPurchaseError(MRGSBillingError.MRGSBillingError(3, "Invalid SKU: " + request.getProductId()), new BillingProduct(request.getProductId()));
            return;
        }
        final ProductRecord productDetails = productRecord.get();

        if (activity == null) {
            reportPurchaseError(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null"), productDetails);
            return;
        }

        if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent()) {
            reportPurchaseError(MRGSBillingError.unknownUser(), productDetails);
            return;
        }

        final String developerPayload = request.getDeveloperPayload().orElse(null);
        // The limit counts bytes in the default charset, not characters, so a payload with
        // multi-byte characters can fail with fewer than 255 characters.
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            reportPurchaseError(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"), productDetails);
            return;
        }

        // Stored per SKU and read back when the purchase completes, fails or stays pending; a new
        // purchase of the same SKU replaces it.
        payloadStorage.putPayload(request.getProductId(), developerPayload);

        // The price type sent with the intent must match the product's type, otherwise the store
        // would look for the product under another type.
        final Runnable action = () -> {
            MRGSLog.vp(TAG + " call createPurchaseIntent");
            BillingMetrics.logPurchasingEvent();
            PurchaseIntentReq req = new PurchaseIntentReq();
            req.setProductId(productDetails.sku);
            req.setPriceType(PriceTypeMapper.toPriceType(productDetails.type));
            if (request.hasDeveloperPayload()) {
                req.setDeveloperPayload(request.getDeveloperPayload().get());
            }
            Task<PurchaseIntentResult> task = iapClient.createPurchaseIntent(req);
            task.addOnSuccessListener(result -> onPurchaseIntentCreated(productDetails, activity, result)).addOnFailureListener(e -> {
                MRGSLog.d(TAG + " createPurchaseIntent, onFiled: " + e);
                reportPurchaseError(MRGSBillingError.HuaweiError(1, e.getMessage()), productDetails);
            });
        };

        // As with the other store calls, the intent waits in the queue when no connection exists
        // yet.
        MRGSLog.d("isBillingAvailable: " + connected);
        if (connected) {
            MRGSThreadUtil.runOnUiThread(action);
        } else {
            pendingActions.add(action);
            connectToService();
        }
    }

    /**
     * Turns raw purchase data into a result. Unparsable data is an error, a pending state is
     * posted as pending, state 0 continues, and any other state is an error. A completed purchase
     * is posted straight away if already verified, or sent as a receipt to the server.
     */
    private void proceedPurchase(final PurchaseResultInfo purchases) {
        MRGSLog.function();

        InAppPurchaseData data;
        try {
            data = new InAppPurchaseData(purchases.getInAppPurchaseData());
        } catch (Exception e) {
            MRGSLog.d(TAG + " proceedPurchase failed: " + e);

            // With no request on record the lookup uses an empty SKU, which finds no product, so
            // the error carries a null product.
            final String productId = pendingRequest.isPresent() ? pendingRequest.get().getProductId() : "";
            reportPurchaseError(MRGSBillingError.MRGSBillingError(3, "" + e), getProductInfo(productId));
            return;
        }
        switch (data.getPurchaseState()) {
            case 0: {
                break;
            }
            // Integer.MIN_VALUE shares the pending branch with state 3, so the delegate hears
            // about it as pending rather than as a failure.
            case Integer.MIN_VALUE:
            case 3: {
                // The purchase is not completed yet, report it as pending.
                BankTransaction bankTransaction = new BankTransaction();
                bankTransaction.setTransactionId(data.getOrderID());
                bankTransaction.setSignature(purchases.getInAppDataSignature());

                final String productSku = data.getProductId();
                final Optional<ProductRecord> product = getProductInternal(productSku);

                final MRGSBillingProduct pendingProduct = product.isPresent() ? product.get() : new BillingProduct(productSku);

                final String payload = payloadStorage.getPayload(productSku).orElse("");
                postPendingPurchase(new BankPurchaseResult(productSku, pendingProduct, bankTransaction, payload));
                return;
            }
            // Any other state is reported with the state number in the text and code 0.
            default: {
                reportPurchaseError(MRGSBillingError.MRGSBillingError(0, "proceedPurchase state: " + data.getPurchaseState()), getProductInfo(data.getProductId()));
                return;
            }
        }

        MRGSLog.function();

        final String productSku = data.getProductId();
        final Optional<ProductRecord> product = getProductInternal(productSku);
        if (!product.isPresent()) {
            reportPurchaseError(MRGSBillingError.MRGSBillingError(3, "[MRGS] purchaseComplete. Ошибка при покупке item is null"), getProductInfo(productSku));
            return;
        }
        final ProductRecord item = product.get();
        // Writes the order id, raw data and token into the cached record itself, so later lookups
        // of this SKU see the latest purchase.
        item.transactionId = data.getOrderID();
        item.rawPurchaseInfo = purchases.getInAppPurchaseData();
        item.purchaseToken = data.getPurchaseToken();

        final String rawData = purchases.getInAppPurchaseData();
        final String signature = purchases.getInAppDataSignature();
        final String payload;

        payload = payloadStorage.getPayload(productSku).orElse("");
        MRGSLog.vp("purchaseData = " + rawData);
        MRGSLog.vp("dataSignature = " + signature);
        MRGSLog.vp("payload = " + payload);

        BankTransaction bankTransaction = new BankTransaction();
        bankTransaction.setTransactionId(data.getOrderID());
        bankTransaction.setRawPurchaseResult(rawData);
        bankTransaction.setSignature(signature);

        final Optional<MRGSBillingEntities.MRGSBankPurchaseResult> bankPurchaseResult = Optional.of(new BankPurchaseResult(item.getSku(), item, bankTransaction, payload));

        // A transaction already verified for this user, such as an owned item found again by
        // restore, skips the server round trip.
        if (transactionStore.isVerified(bankTransaction.getTransactionId(), MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""))) {
            postSuccessfulPurchase(bankPurchaseResult);
        } else {
            // consumePurchase and acknowledgeBoughtItem post the result kept for their SKU when
            // they succeed.
            pendingResults.put(item.getSku(), bankPurchaseResult);
            // While a receipt check for this SKU is in flight, a second purchase of the same SKU
            // only updates its pending result. requestSuccess and requestFail remove the SKU from the
            // list.
            if (pendingSkus.contains(data.getProductId())) {
                return; //Do nothing. Waiting for last request to be sent (The same product)
            }

            // The receipt sent to the server is a JSON object holding the store signature and the
            // raw purchase data side by side.
            final String billingPurchaseData = MRGSJson.stringWithMap(new MRGSMap().addObject("signature", purchases.getInAppDataSignature()).addObject("data", purchases.getInAppPurchaseData()));

            final long purchasePrice = item.productInfo().getMicrosPrice();
            final String purchaseCurrency = item.productInfo().getCurrency();
            final MRGSRequest.BankCheckReceipt bankCheckReceipt = new MRGSRequest.BankCheckReceipt(false);
            // Micros are used when both price and currency are known: 1990000 micros times 1e-6
            // gives 1.99 in the product currency; otherwise the record's own price is sent.
            if (purchasePrice <= 0 || MRGSStringUtils.isEmpty(purchaseCurrency)) {
                bankCheckReceipt.setPrice(item.price);
            } else {
                bankCheckReceipt.setPrice(purchasePrice * 1e-6, purchaseCurrency);
            }

            bankCheckReceipt.setProductDescription(item.description)
                    .setProductTitle(item.title)
                    .setProductSku(item.sku)
                    .setTransactionReceipt(billingPurchaseData)
                    .setTransactionId(data.getOrderID())
                    .setDeveloperPayload(payload)
                    .setBilling(getBillingName());

            // The carrier id is added only if the connection check succeeded and returned a
            // non-empty one.
            if (envReadyResult != null && MRGSStringUtils.isNotEmpty(envReadyResult.getCarrierId())) {
                bankCheckReceipt.setCarrierId(envReadyResult.getCarrierId());
            }

            // For consumables the user saved with the payload is preferred, falling back to the
            // current user and then an empty id; other types always use the current user.
            if (item.type.equals("cons")) {
                bankCheckReceipt.setUserId(payloadStorage.retrieveUserFromPayload(item.getSku())
                        .orElse(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("")));
            } else {
                bankCheckReceipt.setUserId(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
            }

            bankCheckReceipt.setProductType(item.type);
            // Passes the micros price cast to int, so a value of 1990000 micros is sent unchanged
            // as 1990000.
            bankCheckReceipt.setHuaweiPurchaseInfo(item.sku, data.getOrderID(), item.type, (int) purchasePrice, item.getCurrency());

            MRGSLog.vp("billing params2Send = " + bankCheckReceipt.build());
            // The SKU is marked in flight before the request is buffered, so an answer arriving
            // quickly still finds it to remove.
            pendingSkus.add(item.getSku());
            MRGSTransferManager.addToSendingBuffer(bankCheckReceipt);
            MRGSLog.d("Product info was send");

        }
    }

    /**
     * Handles the store's reply to a purchase intent. A null result, a null status or a status
     * without a resolution ends the purchase with an error; otherwise the status is wrapped and
     * handed to a proxy activity started from the purchasing activity.
     */
    private void onPurchaseIntentCreated(ProductRecord item, Activity activity, PurchaseIntentResult result) {
        MRGSLog.d(TAG + " createPurchaseIntent, onSuccess");
        if (result == null) {
            MRGSLog.d(TAG + " result is null");
            reportPurchaseError(MRGSBillingError.HuaweiError(1, "result is null"), item);
            return;
        }
        Status status = result.getStatus();
        if (status == null) {
            MRGSLog.d(TAG + " status is null");
            reportPurchaseError(MRGSBillingError.HuaweiError(1, "status is null"), item);
            return;
        }
        if (status.hasResolution()) {
            StatusFix statusFix = new StatusFix(status);
            Intent startIntent = new Intent(activity, HuaweiBillingProxyActivity.class);
            startIntent.putExtra("resolution", statusFix);
            activity.startActivity(startIntent);
        } else {
            MRGSLog.d(TAG + " resolution intent is null");
            reportPurchaseError(MRGSBillingError.HuaweiError(1, "resolution intent is null"), item);
        }
    }

    /**
     * Consumes by purchase token in the background; on success posts the result saved for the SKU,
     * on failure reports the store's status code when available, else code 1.
     */
    private void consumePurchase(final InAppPurchaseData data, final ProductRecord item) {
        MRGSLog.function();

        MRGSThreadUtil.invokeInBackground(() -> {
            ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
            req.setPurchaseToken(data.getPurchaseToken());
            iapClient.consumeOwnedPurchase(req).addOnSuccessListener(result -> {
                Log.i(TAG, "consumeOwnedPurchase success");
                postSuccessfulPurchase(pendingResults.getOrDefault(item.sku, Optional.empty()));
            }).addOnFailureListener(e -> {
                MRGSLog.vp(TAG + " consumeOwnedPurchase failed: " + e.getMessage());
                if (e instanceof IapApiException) {
                    final int returnCode = ((IapApiException) e).getStatusCode();
                    MRGSLog.vp(TAG + " consumeOwnedPurchase fail, returnCode: " + returnCode);

                    reportPurchaseError(MRGSBillingError.HuaweiError(returnCode, e.getMessage()), item);
                } else {
                    reportPurchaseError(MRGSBillingError.HuaweiError(1, e.getMessage()), item);
                }
            });
        });
    }

    /**
     * Confirms a non-consumable or subscription is owned: parses every owned purchase of the
     * item's type, skipping entries that fail to parse, then checks the first one whose product id
     * matches the SKU.
     */
    private void acknowledgeBoughtItem(final ProductRecord item) {
        MRGSLog.function();

        MRGSThreadUtil.invokeInBackground(() -> {
            final OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
            ownedPurchasesReq.setPriceType(PriceTypeMapper.toPriceType(item.type));
            Task<OwnedPurchasesResult> task = iapClient.obtainOwnedPurchases(ownedPurchasesReq);
            task.addOnSuccessListener(ownedPurchasesResult -> {
                if (ownedPurchasesResult == null || ownedPurchasesResult.getInAppPurchaseDataList() == null) {
                    reportPurchaseError(MRGSBillingError.HuaweiError(1, "acknowledgeBoughtItemAsync, failed: result is empty"), item);
                } else {
                    final List<InAppPurchaseData> purchases = new ArrayList<>();
                    for (String purchaseData : ownedPurchasesResult.getInAppPurchaseDataList()) {
                        try {
                            InAppPurchaseData data = new InAppPurchaseData(purchaseData);
                            purchases.add(data);
                        } catch (final Exception e) {
                            MRGSLog.d(TAG + " acknowledgeBoughtItemAsync, parse purchaseData failed: " + e);
                        }
                    }

                    // When no owned purchase matches the SKU, neither branch below runs and no
                    // callback is posted for this item.
                    final Optional<InAppPurchaseData> dataOptional = MRGSCollections.find(purchases, item.sku, (inAppPurchaseData, s) -> inAppPurchaseData.getProductId().equals(s));
                    if (dataOptional.isPresent()) {
                        final InAppPurchaseData data = (dataOptional.get());
                        // Only the PURCHASED state posts success; any other state is reported with
                        // the state itself as the error code.
                        if (data.getPurchaseState() == InAppPurchaseData.PurchaseState.PURCHASED) {
                            postSuccessfulPurchase(pendingResults.getOrDefault(item.sku, Optional.empty()));
                        } else {
                            reportPurchaseError(MRGSBillingError.HuaweiError(data.getPurchaseState(), "onAcknowledgePurchaseResponse, state: " + data.getPurchaseState()), item);
                        }
                    }
                }
            }).addOnFailureListener(e -> {
                reportPurchaseError(MRGSBillingError.HuaweiError(1, "acknowledgeBoughtItemAsync, failed: " + e), item);
            });
        });
    }

    /**
     * Every purchase failure path ends here: the error text is logged and sent to the server, then
     * a failed result with the SKU, a transaction built from the product and the SKU's stored
     * payload is posted on the UI thread.
     */
    private void reportPurchaseError(final MRGSError error, final MRGSBillingProduct product) {
        MRGSLog.function(true);

        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), product);
        MRGSPayLog.instance().sendToServer(error.getErrorText());

        // With a null product the result carries an empty SKU.
        final String productSku = product != null ? product.getSku() : "";
        final BankTransaction bankTransaction = TransactionFactory.create(product);

        final Optional<String> payload = payloadStorage.getPayload(product != null ? product.getSku() : null);
        final BankPurchaseResult result = new BankPurchaseResult(productSku, product, bankTransaction, error, payload.orElse(""));
        postFailedPurchase(result);
    }

    @Override
    public final String getBillingName() {
        return "huawei";
    }

    @Override
    public final void redeemPromoCode(String promoCode) {

    }

    /**
     * Reads connected when the callback runs, so it reports the outcome of the connection attempt
     * that released it.
     */
    private void notifyAvailable(MRGSBillingAvailableCallback callback) {
        if (callback != null) {
            MRGSLog.d("isBillingAvailable: " + connected);
            callback.onAvailable(connected);
        }
    }

    //region Loading products batch
    private static final class ProductsInfoLoader implements OnSuccessListener<ProductInfoResult>, OnFailureListener {
        /**
         * Loads product details one batch at a time: the loader is registered as both success and
         * failure listener for each request, and each success starts the next batch until none
         * remain.
         */
        private final IapClient iapClient;
        private final ProductsCallback callback;
        /**
         * Each entry pairs a store price type with at most 350 product ids of that type.
         */
        private final LinkedList<MRGSPair<Integer, List<String>>> batches = new LinkedList<>();
        private final ArrayList<ProductRecord> products;
        /**
         * Lets onSuccess give each returned product the type string it was requested with.
         */
        private final TreeMap<String, String> typeByProductId = new TreeMap<>();

        /**
         * Sorts requested ids by type string; ids with any other type are logged and never
         * requested but still recorded in the type map. Batches are queued consumables first, then
         * non-consumables, then subscriptions.
         */
        ProductsInfoLoader(MRGSBillingEntities.MRGSBankProductsRequest request, IapClient iapClient, ProductsCallback callback) {
            this.iapClient = iapClient;
            this.callback = callback;
            this.products = new ArrayList<>(request.getItems().size());

            ArrayList<String> consumable = new ArrayList<>();
            ArrayList<String> nonConsumable = new ArrayList<>();
            ArrayList<String> subscription = new ArrayList<>();
            for (MRGSPair<String, String> item : request.getItems()) {
                typeByProductId.put(item.first, item.second);
                switch (item.second) {
                    case "cons":
                        consumable.add(item.first);
                        break;
                    case "noncons":
                        nonConsumable.add(item.first);
                        break;
                    case "subs":
                        subscription.add(item.first);
                        break;
                    default:
                        MRGSLog.vp(TAG + " unknown product type: " + item.first);
                }
            }
            if (!consumable.isEmpty()) {
                queueBatches(IapClient.PriceType.IN_APP_CONSUMABLE, consumable);
            }
            if (!nonConsumable.isEmpty()) {
                queueBatches(IapClient.PriceType.IN_APP_NONCONSUMABLE, nonConsumable);
            }
            if (!subscription.isEmpty()) {
                queueBatches(IapClient.PriceType.IN_APP_SUBSCRIPTION, subscription);
            }
        }

        /**
         * Splits a list into slices of at most 350: 800 ids give slices of 350, 350 and 100. The
         * slices are views of the source list.
         */
        private void queueBatches(int priceType, ArrayList<String> src) {
            for (int offset = 0; offset < src.size(); offset += 350) {
                final int end = Math.min(offset + 350, src.size());
                batches.add(new MRGSPair(priceType, src.subList(offset, end)));
            }
        }

        /**
         * One failed batch ends the whole load; products gathered from earlier batches are not
         * reported.
         */
        @Override
        public void onFailure(Exception e) {
            MRGSLog.error("Error loading skuDetails. Response message: " + e.getMessage());
            callback.onError(MRGSBillingError.HuaweiError(1, e.getMessage()));
        }

        /**
         * A null result adds nothing but still moves on to the next batch.
         */
        @Override
        public void onSuccess(ProductInfoResult productInfoResult) {
            if (productInfoResult != null) {
                final List<ProductInfo> productInfoList = productInfoResult.getProductInfoList();
                for (ProductInfo info : productInfoList) {
                    ProductRecord product = ProductRecord.fromProductInfo(info);
                    product.type = typeByProductId.get(info.getProductId());
                    products.add(product);
                }
            }

            loadNextBatch();
        }

        /**
         * Called once to start and then from onSuccess after each batch; with no batch left, all
         * collected products go to the callback.
         */
        final void loadNextBatch() {
            final MRGSPair<Integer, List<String>> batch = batches.poll();
            if (batch != null) {
                ProductInfoReq req = new ProductInfoReq();
                req.setPriceType(batch.first);
                req.setProductIds(batch.second);
                Task<ProductInfoResult> task = iapClient.obtainProductInfo(req);
                task.addOnSuccessListener(this);
                task.addOnFailureListener(this);
            } else {
                callback.onBatchFinished(products);
            }
        }

        interface ProductsCallback {
            void onBatchFinished(ArrayList<ProductRecord> products);

            void onError(MRGSError error);
        }
    }

    /**
     * Caches loaded products in the billing instance and tells it which requested SKUs the store
     * did not return.
     */
    private static final class ProductsRequestCallback implements ProductsInfoLoader.ProductsCallback {
        private final MRGSBillingEntities.MRGSBankProductsRequest request;
        private final HuaweiBilling billing;

        ProductsRequestCallback(MRGSBillingEntities.MRGSBankProductsRequest request, HuaweiBilling billing) {
            this.request = request;
            this.billing = billing;
        }

        /**
         * Caching happens before the response is posted, so the delegate and any automatic restore
         * can look the products up.
         */
        @Override
        public void onBatchFinished(ArrayList<ProductRecord> products) {
            for (ProductRecord item : products) {
                HuaweiBilling.cacheProduct(billing, item);
            }

            // Unknown SKUs are requested ids missing from the result: asking for a, b and c and
            // getting back a and c reports b as unknown.
            final List<String> unknownProducts = new LinkedList<>();
            final Set<String> knownProducts = new HashSet<>();
            for (ProductRecord item : products) {
                knownProducts.add(item.getSku());
            }
            for (MRGSPair<String, String> item : request.getItems()) {
                if (!knownProducts.contains(item.first)) {
                    unknownProducts.add(item.first);
                }
            }
            final BankProductsResponse productsResponse = BankProductsResponse.newInstance(products, unknownProducts);
            billing.postProductsResponse(productsResponse);
        }

        @Override
        public void onError(MRGSError error) {
            billing.postProductsError(BankProductsResponse.newInstance(error));
        }
    }

    //endregion

    //region Restoring transactions
    private static final class RestoreTransactionsTask implements OnSuccessListener<OwnedPurchasesResult>, OnFailureListener {
        /**
         * Queries owned purchases for the three price types in sequence, collecting them, and
         * reports them all once every type has answered.
         */
        private final LinkedList pendingTypes = new LinkedList();
        private final IapClient iapClient;
        private final RestoreCallback callback;
        private final ArrayList<PurchaseResultInfo> restoredInfos = new ArrayList<>();

        RestoreTransactionsTask(IapClient iapClient, RestoreCallback callback) {
            this.iapClient = iapClient;
            this.callback = callback;
            this.pendingTypes.add(IapClient.PriceType.IN_APP_CONSUMABLE);
            this.pendingTypes.add(IapClient.PriceType.IN_APP_NONCONSUMABLE);
            this.pendingTypes.add(IapClient.PriceType.IN_APP_SUBSCRIPTION);
        }

        /**
         * Called once to start and again after each success; an empty type queue means all types
         * were queried.
         */
        final void restoreNextType() {
            final Integer priceType = (Integer) pendingTypes.poll();
            if (priceType != null) {
                final OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
                ownedPurchasesReq.setPriceType(priceType);
                final Task<OwnedPurchasesResult> task = iapClient.obtainOwnedPurchases(ownedPurchasesReq);
                task.addOnSuccessListener(this);
                task.addOnFailureListener(this);
            } else {
                callback.onComplete(restoredInfos);
            }
        }

        /**
         * Signatures are read by the same index as the purchase data, so each restored item keeps
         * its own signature.
         */
        @Override
        public final void onSuccess(OwnedPurchasesResult ownedPurchasesResult) {
            if (ownedPurchasesResult != null && ownedPurchasesResult.getInAppPurchaseDataList() != null) {
                // Process the item list of the successfully queried products.
                for (int i = 0; i < ownedPurchasesResult.getInAppPurchaseDataList().size(); i++) {
                    final PurchaseResultInfo info = new PurchaseResultInfo();
                    info.setInAppPurchaseData(ownedPurchasesResult.getInAppPurchaseDataList().get(i));
                    info.setInAppDataSignature(ownedPurchasesResult.getInAppSignature().get(i));
                    restoredInfos.add(info);
                }
            }
            restoreNextType();
        }

        /**
         * A failure stops the sequence, so the remaining types are not queried and nothing
         * collected is delivered.
         */
        @Override
        public final void onFailure(Exception e) {
            MRGSLog.error("Error restore transactions. Response message: " + e.getMessage());
            callback.onRestoreError(MRGSBillingError.HuaweiError(1, e.getMessage()));
        }

        interface RestoreCallback {
            void onComplete(ArrayList<PurchaseResultInfo> infos);

            void onRestoreError(MRGSError error);
        }
    }

    /**
     * Feeds restored purchases into the billing instance's restore queue and processing path.
     */
    private static final class RestoreRequestCallback implements RestoreTransactionsTask.RestoreCallback {
        private final HuaweiBilling billing;

        RestoreRequestCallback(HuaweiBilling billing) {
            this.billing = billing;
        }

        /**
         * With nothing owned the restore ends at once; otherwise each queued purchase is processed
         * on the calling thread, and the notifications they trigger count the queue down.
         */
        @Override
        public void onComplete(ArrayList<PurchaseResultInfo> infos) {
            for (final PurchaseResultInfo purchaseInfo : infos) {
                billing.pendingPurchases.add(purchaseInfo);
            }

            if (billing.pendingPurchases.isEmpty()) {
                MRGSLog.d("restoreTransaction list is empty");
                billing.restoreRunning = false;
                billing.notifyRestoreCompleted();
            } else {
                for (final PurchaseResultInfo purchase : billing.pendingPurchases) {
                    billing.proceedPurchase(purchase);
                }
            }
        }

        /**
         * Clears the running flag so a later restore can start; the delegate is not told about the
         * error.
         */
        @Override
        public void onRestoreError(MRGSError error) {
            billing.restoreRunning = false;
            MRGSLog.d("restoreTransaction error, cause: " + error.getErrorText());
        }
    }
    //endregion

    public final void onPurchaseResult(int returnCode, PurchaseResultInfo purchaseResultInfo) {
        MRGSLog.function();
        // Handles the purchase outcome: code 0 with data is processed in the background, 60000 is
        // a cancellation, any other code is a failure tied to the last requested product when it
        // is loaded.
        if (returnCode == 0 && purchaseResultInfo != null) {
            BillingMetrics.logPurchasedEvent();
            proceedPurchaseInBackground(purchaseResultInfo);
        } else {
            // 60000: the user canceled the purchase
            if (returnCode == 60000) {
                BillingMetrics.logCanceledEvent();
                MRGSLog.function();
                // The cancel result carries a plain product built from the requested SKU, not the
                // cached record.
                final MRGSBillingProduct product = pendingRequest.isPresent() ? new BillingProduct(pendingRequest.get().getProductId()) : null;
                final String productSku = product != null ? product.getSku() : "";
                final MRGSError error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase");
                final Optional<String> payload = pendingRequest.isPresent() ? pendingRequest.get().getDeveloperPayload() : Optional.of("");
                // Guards against an empty payload so the cancel result always gets a string, empty
                // when none was given.
                final Optional<String> payload1 = payload == null || !payload.isPresent() ? Optional.of("") : payload;
                postCancelledPurchase(new BankPurchaseResult(productSku, product, error, payload1.get()));
            } else {
                BillingMetrics.logFailedEvent();
                String errMag = "" + (purchaseResultInfo != null ? purchaseResultInfo.getErrMsg() : "unknown");
                MRGSLog.function();
                MRGSLog.error("proceedPurchasesError: " + errMag);
                // With no request on record the lookup uses an empty SKU and the error carries a
                // null product.
                final Optional<ProductRecord> productRecord = getProductInternal(pendingRequest.isPresent() ? pendingRequest.get().getProductId() : "");
                reportPurchaseError(MRGSBillingError.HuaweiError(returnCode, errMag), productRecord.isPresent() ? productRecord.get() : null);
            }
        }
    }

}
