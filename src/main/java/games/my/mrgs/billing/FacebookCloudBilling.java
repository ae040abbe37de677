/*
 * Implements billing on top of the Facebook cloud-gaming InAppPurchaseLibrary. It loads product
 * details, starts purchases, restores owned purchases that are not yet consumed, and reports each
 * outcome to one optional delegate on the UI thread. A purchase runs from buyItem through an
 * availability check to InAppPurchaseLibrary.purchase, then onPurchasesUpdated, purchaseComplete
 * and sendRequestToServer, which queues a receipt check. The server answer returns through
 * requestSuccess or requestFail, and success leads to consumption and the successful-purchase
 * callback. Products must be loaded before buying or restoring, because both look SKUs up in the
 * shared products map.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.facebook.OwnedPurchasesCollector;
import games.my.mrgs.billing.internal.facebook.Product;
import games.my.mrgs.billing.internal.facebook.ProductCollector;
import games.my.mrgs.billing.internal.facebook.Purchase;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also acts as the OnPurchaseValidationListener, so the public requestSuccess and requestFail
 * overloads that take an oldSKU receive the server's answer to receipts queued by
 * sendRequestToServer.
 */
final class FacebookCloudBilling extends MRGSBilling implements OnPurchaseValidationListener
{
    private static final String TAG = FacebookCloudBilling.class.getSimpleName();
    /**
     * Error code in a purchase response that onPurchasesUpdated sends to the cancel callback
     * instead of the failure callback.
     */
    private static final int CODE_USER_CANCEL = 2581004;

    /**
     * Stays empty until setDelegate is called. Every callback helper checks presence first, so
     * events raised while no delegate is set are dropped.
     */
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();
    /**
     * Product details keyed by SKU, filled by addProductInfo during requestProductsInfo. Buying,
     * purchaseComplete, validation answers and restore all look SKUs up here. purchaseComplete
     * writes transaction data onto these cached Product objects.
     */
    private final Map<String, Product> products = new ConcurrentHashMap<>();
    /**
     * Records transaction IDs per user once a non-consumable purchase has been handled.
     * purchaseComplete and restoreTransaction check it so that such purchases are not sent for
     * validation again.
     */
    private final MRGSBillingTransactions transactions;

    private final Context context;
    /**
     * Purchases selected by restoreTransaction. Each success or failure callback during a restore
     * polls one element, so only the count matters, and when the queue is empty the
     * restore-complete callback fires.
     */
    final ConcurrentLinkedQueue<Purchase> purchasesToBeRestored = new ConcurrentLinkedQueue<>();
    /**
     * Set by restoreTransaction, which checks it to refuse a second restore while one is running.
     * It is cleared when the queue drains or when the availability check fails.
     */
    volatile boolean isRestoreTransactionRunning;

    /**
     * Last request passed to buyItemInternal. requestFail(int, ...) falls back to its product ID
     * when the server answer carries no SKU.
     */
    private Optional<MRGSBillingEntities.MRGSBankPurchaseRequest> currentPurchaseRequest = Optional.empty();
    /**
     * Results built by purchaseComplete that wait for server validation and consumption, keyed by
     * SKU. A later purchase of the same SKU overwrites the entry.
     */
    private final Map<String, Optional<MRGSBillingEntities.MRGSBankPurchaseResult>> currentPurchaseResults = new ConcurrentHashMap<>();
    private boolean autoRestoreTransactions;
    /**
     * Consumers waiting on a single InAppPurchaseLibrary.onReady call. All access is synchronized
     * on the list itself.
     */
    private final List<BiConsumer<Boolean, String>> checkBillingCallbacks = new ArrayList<>();
    /**
     * True while an onReady call is pending, so concurrent availability checks join that call
     * instead of starting another one.
     */
    private volatile boolean isBillingAvailableRunning = false;
    /**
     * SKUs whose receipt is queued for validation. sendRequestToServer skips any SKU already
     * listed. A SKU is removed when the server answers for it, and the whole list is cleared when
     * the answer names an unknown SKU.
     */
    private final List<String> productsOnVerification = Collections.synchronizedList(new ArrayList<>());
    /**
     * Developer payloads saved per SKU when a purchase starts. They are read back for failure and
     * cancel results and to find the user ID for consumable receipts.
     */
    private final PayloadStorage payloads;

    /**
     * The given context is used for every InAppPurchaseLibrary call and every collector.
     */
    FacebookCloudBilling(Context context)
    {
        this.transactions = new MRGSBillingTransactions();
        this.payloads = new PayloadStorage();
        this.context = context;
    }

    /**
     * Adds a product, or replaces the stored one with the same SKU. Called for each product parsed
     * in requestProductsInfo.
     */
    final void addProductInfo(Product product)
    {
        MRGSLog.function();

        MRGSLog.d("add item sku: " + product.getSku() + "; item: " + product);

        products.put(product.getSku(), product);

        MRGSLog.d("size: " + products.size());
    }

    /**
     * Checks, in this order, that the product is loaded, an activity exists, the user is known and
     * the payload fits. Each failure goes to requestFail and returns before the payload is stored.
     * It then saves the payload, waits for the availability check and starts the purchase, whose
     * response is handled by onPurchasesUpdated.
     */
    private void buyItemInternal(MRGSBillingEntities.MRGSBankPurchaseRequest request)
    {
        MRGSLog.function();

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();

        // Set before any check, so even a request rejected below becomes the SKU fallback for a
        // later requestFail(int, ...).
        currentPurchaseRequest = Optional.of(request);

        final Activity activity = MRGService.getInstance().getCurrentActivity();

        Optional<Product> oProduct = getProductInfoInternal(request.getProductId());
        if(!oProduct.isPresent())
        {
            requestFail(MRGSBillingError.MRGSBillingError(3,
                "Invalid SKU: " + request.getProductId()), new BillingProduct(request.getProductId()));
            return;
        }

        Product product = oProduct.get();

        if (activity == null)
        {
            requestFail(MRGSBillingError.MRGSBillingError(1,
                "[MRGS] BuyItem: activity is null"), product);
            return;
        }

        Optional<String> currentUserId = MRGSUsers.getInstance().getCurrentUserIdOptional();
        if (!currentUserId.isPresent())
        {
            requestFail(MRGSBillingError.MRGSBillingError(2,
                "[MRGS] BuyItem: current user is unknown! Payment is not available!"), product);
            return;
        }

        String developerPayload = request.getDeveloperPayload().orElse(null);
        // The limit counts bytes in the platform default charset, not characters. For example,
        // with UTF-8, 100 two-byte characters are 200 bytes and pass, while 130 of them are 260
        // bytes and fail.
        if (developerPayload != null && developerPayload.getBytes().length > 255)
        {
            requestFail(MRGSBillingError.MRGSBillingError(1,
                "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"), product);
            return;
        }

        payloads.putPayload(request.getProductId(), developerPayload);

        isBillingAvailable(context, (available, errorString) ->
        {
            if (!available)
            {
                isRestoreTransactionRunning = false;
                requestFail(MRGSBillingError.MRGSBillingError(1,
                    errorString != null ? errorString : "buyItem failed, case service unavailable"), product);
                return;
            }

            String sku = product.getSku();
            // Read again from the request rather than from the payload store, and null when the
            // request has none.
            String payload = request.getDeveloperPayload().orElse(null);
            BillingMetrics.logPurchasingEvent();

            InAppPurchaseLibrary.purchase(context, sku, payload, response ->
            {
                MRGSLog.d(TAG + " InAppPurchaseLibrary.purchase, onCompleted");
                onPurchasesUpdated(product, response);
            });
        });
    }
    
    /**
     * Delivers a product-load result on the UI thread. If auto-restore is enabled it then starts
     * restoreTransaction, which needs the products map that was just filled.
     */
    final void callLoadProductsFinishedDelegate(MRGSBillingEntities.MRGSBankProductsResponse response)
    {
        MRGSThreadUtil.runOnUiThread(() ->
        {
            if (delegate.isPresent())
            {
                delegate.get().onReceiveProductsResponse(response);
            }

            if (autoRestoreTransactions)
            {
                restoreTransaction();
            }
        });
    }
    
    /**
     * Reports a product-load failure on the UI thread. Unlike the success path, it never triggers
     * auto-restore.
     */
    final void callLoadProductsFinishedFailedDelegate(MRGSBillingEntities.MRGSBankProductsResponse response)
    {
        MRGSThreadUtil.runOnUiThread(() ->
        {
            if (delegate.isPresent())
            {
                delegate.get().onReceiveProductsError(response);
            }
        });
    }
    
    private void callPurchaseCanceledDelegate(MRGSBillingEntities.MRGSBankPurchaseResult result)
    {
        MRGSThreadUtil.runOnUiThread(() ->
        {
            if (delegate.isPresent())
            {
                delegate.get().onReceiveCancelledPurchase(result);
            }
        });
    }
    
    /**
     * A failure also counts toward a running restore, so a restored purchase that fails still
     * drains the queue.
     */
    private void callPurchaseFailedDelegate(MRGSBillingEntities.MRGSBankPurchaseResult result)
    {
        MRGSThreadUtil.runOnUiThread(() ->
        {
            if (delegate.isPresent())
            {
                delegate.get().onReceiveFailedPurchase(result);
            }

            callTransactionRestoreCompleteIfNeed();
        });
    }
    
    /**
     * An empty result means nothing was stored for the SKU. In that case neither the delegate nor
     * the restore counter is touched.
     */
    private void callPurchaseSuccessfulDelegate(Optional<MRGSBillingEntities.MRGSBankPurchaseResult> oResult)
    {
        if (!oResult.isPresent())
        {
            return;
        }

        MRGSBillingEntities.MRGSBankPurchaseResult result = oResult.get();

        MRGSThreadUtil.runOnUiThread(() ->
        {
            if (delegate.isPresent())
            {
                delegate.get().onReceiveSuccessfulPurchase(result);
            }

            callTransactionRestoreCompleteIfNeed();
        });
    }

    final void callTransactionRestoreComplete()
    {
        MRGSThreadUtil.runOnUiThread(() ->
        {
            if (delegate.isPresent())
            {
                delegate.get().onTransactionsRestoreCompleted();
            }
        });
    }

    /**
     * During a restore, each finished purchase removes one queued element. For example, three
     * queued purchases need three success or failure callbacks before
     * onTransactionsRestoreCompleted fires. Cancellations do not reach this method.
     */
    private void callTransactionRestoreCompleteIfNeed()
    {
        if (isRestoreTransactionRunning)
        {
            purchasesToBeRestored.poll();

            if (purchasesToBeRestored.isEmpty())
            {
                isRestoreTransactionRunning = false;

                callTransactionRestoreComplete();
            }
        }
    }

    /**
     * Runs after the server accepts a receipt. It fetches the player's purchases in the background
     * and takes the first entry whose SKU matches; entries that fail to parse are logged and
     * skipped. An entry that is already consumed is reported as a success at once, and any other
     * entry is consumed through the two-argument overload.
     */
    private void consumeBoughtItemAsync(final Product product)
    {
        MRGSLog.function();

        MRGSThreadUtil.invokeInBackground(() ->
            InAppPurchaseLibrary.getPurchases(context, response ->
            {
                if (response == null)
                {
                    requestFail(MRGSBillingError.facebookError(1,
                        "InAppPurchaseLibrary.consumePurchase, failed: response is null"), product);
                    return;
                }

                final FacebookRequestError error = response.getError();
                if (error != null)
                {
                    MRGSLog.d(TAG + " InAppPurchaseLibrary.consumePurchase, failed: " + error);
                    requestFail(MRGSBillingError.facebookError(error.getErrorCode(),
                        error.getErrorMessage()), product);
                    return;
                }

                final JSONArray jArray = response.getJSONArray();
                if (jArray == null)
                {
                    requestFail(MRGSBillingError.facebookError(1,
                        "InAppPurchaseLibrary.getPurchases didn't have unconsumed purchases"), product);
                    return;
                }

                Purchase unconsumedPurchase = null;
                for (int i = 0; i < jArray.length(); ++i)
                {
                    try
                    {
                        final Purchase cPurchase = Purchase.from(jArray.getJSONObject(i));
                        if (product.getSku().equals(cPurchase.getSku()))
                        {
                            unconsumedPurchase = cPurchase;
                            break;
                        }
                    }
                    catch (Throwable t)
                    {
                        MRGSLog.d(TAG + " couldn't parse unconsumed purchase: " + t);
                    }
                }

                if (unconsumedPurchase == null)
                {
                    requestFail(MRGSBillingError.facebookError(1,
                        "InAppPurchaseLibrary.getPurchases didn't contain expected purchase"), product);
                    return;
                }

                // A purchase that is already consumed needs no consume call, but non-consumables
                // still get their transaction recorded.
                if (unconsumedPurchase.isConsumed())
                {
                    // Type "cons" marks consumables. Only other types have their payment ID
                    // recorded, which is what later makes purchaseComplete and restore skip
                    // validation for them.
                    if (!product.type.equals("cons"))
                    {
                        String transactionId = unconsumedPurchase.getPaymentId();
                        String currentUser = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
                        transactions.saveTransaction(transactionId, currentUser);
                    }

                    // Reports the pending result that purchaseComplete stored for this SKU, or
                    // nothing if none was stored.
                    callPurchaseSuccessfulDelegate(currentPurchaseResults.getOrDefault(product.getSku(), Optional.empty()));
                    return;
                }

                consumeBoughtItemAsync(product, unconsumedPurchase);
            }));
    }

    /**
     * Consumes the purchase using the token that purchaseComplete copied onto the Product. It then
     * records the payment ID for non-consumables and reports the pending result. Null responses
     * and error responses go to requestFail.
     */
    private void consumeBoughtItemAsync(final Product product, final Purchase purchase)
    {
        MRGSLog.function();

        MRGSThreadUtil.invokeInBackground(() ->
            InAppPurchaseLibrary.consumePurchase(
                context,
                product.purchaseToken,
                response ->
                {
                    if (response == null)
                    {
                        requestFail(MRGSBillingError.facebookError(1,
                            "InAppPurchaseLibrary.consumePurchase, failed: response is null"), product);
                        return;
                    }

                    final FacebookRequestError error = response.getError();
                    if (error != null)
                    {
                        MRGSLog.d(TAG + " InAppPurchaseLibrary.consumePurchase, failed: " + error);
                        requestFail(MRGSBillingError.facebookError(error.getErrorCode(),
                            error.getErrorMessage()), product);
                        return;
                    }

                    if (!product.type.equals("cons"))
                    {
                        String transactionId = purchase.getPaymentId();
                        String currentUser = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
                        transactions.saveTransaction(transactionId, currentUser);
                    }

                    callPurchaseSuccessfulDelegate(currentPurchaseResults.getOrDefault(product.getSku(), Optional.empty()));
                }
        ));
    }

    /**
     * Returns empty for a null or unknown SKU. The null check comes first because
     * ConcurrentHashMap rejects null keys.
     */
    private Optional<Product> getProductInfoInternal(String sku)
    {
        MRGSLog.function();

        Product item = null;

        if ((sku != null) && products.containsKey(sku))
        {
            item = this.products.get(sku);

            MRGSLog.d("getProductInfoInternal item is: " + item);
            return Optional.ofNullable(item);
        }

        MRGSLog.d("getProductInfoInternal item is: " + item);

        return Optional.empty();
    }

    /**
     * Merges concurrent checks. Each consumer is queued, and only a caller that finds no check
     * pending starts InAppPurchaseLibrary.onReady. When the response arrives, the queued consumers
     * are copied and the list is cleared under the lock, so consumers added after that point start
     * a new check.
     */
    private void isBillingAvailable(final Context context, final BiConsumer<Boolean, String> consumer)
    {
        if (consumer == null)
            return;

        synchronized (checkBillingCallbacks)
        {
            checkBillingCallbacks.add(consumer);
        }

        if (!isBillingAvailableRunning)
        {
            isBillingAvailableRunning = true;

            InAppPurchaseLibrary.onReady(context, response ->
            {
                MRGSLog.d(TAG + " isBillingAvailable response: " + response);

                List<BiConsumer<Boolean, String>> callbacksToCall;

                synchronized (checkBillingCallbacks)
                {
                    // The copy lets the callbacks run outside the lock, since they may call
                    // isBillingAvailable again.
                    callbacksToCall = new ArrayList<>(checkBillingCallbacks);

                    checkBillingCallbacks.clear();

                    isBillingAvailableRunning = false;
                }

                // On an error, every waiting consumer receives false with the response text, and
                // the failure goes to the payment log. Logging errors are caught so they cannot
                // interrupt the flow.
                if (response.getError() != null)
                {
                    for (BiConsumer<Boolean, String> bc : callbacksToCall)
                    {
                        bc.accept(false, response.toString());
                    }

                    try
                    {
                        MRGSPayLog.log("isBillingAvailable", "InAppPurchaseLibrary.onReady: " + response);

                        MRGSPayLog.instance().sendToServer("InAppPurchaseLibrary");
                    }
                    catch (Throwable t)
                    {
                        MRGSLog.error(t.toString());
                    }
                    return;
                }

                JSONObject jObject = response.getJSONObject();
                // The service counts as ready only for a non-null, empty JSON object. For example,
                // {} gives true, while an object with any key or a missing body gives false.
                boolean isReady = jObject != null && jObject.length() == 0;

                for (BiConsumer<Boolean, String> bc : callbacksToCall)
                {
                    bc.accept(isReady, null);
                }
            });
        }
    }

    private void logPurchase(String dataSignature, String payload)
    {
        MRGSLog.vp("dataSignature = " + dataSignature);
        MRGSLog.vp("payload = " + payload);
    }

    /**
     * Creates an instance bound to the application context from MRGService.
     */
    public static FacebookCloudBilling newInstance()
    {
        return new FacebookCloudBilling(MRGService.getAppContext());
    }

    final void proceedPurchase(Purchase purchase)
    {
        MRGSLog.function();

        purchaseComplete(purchase);
    }
    
    /**
     * Copies the purchase's ID, raw data and token onto the cached Product and builds the result.
     * If this user's transaction is already recorded, success is reported at once; otherwise the
     * result is parked and validation is queued. An unknown SKU fails with code 3.
     */
    private void purchaseComplete(Purchase purchase)
    {
        MRGSLog.function();

        String sku = purchase.getSku();

        Optional<Product> oProduct = getProductInfoInternal(sku);
        if (oProduct.isPresent())
        {
            Product product = oProduct.get();
            product.transactionId = purchase.getPaymentId();
            product.rawPurchaseInfo = purchase.getOriginalPurchase().toString();
            product.purchaseToken = purchase.getPurchaseToken();

            String signature       = purchase.getSignedRequest();
            String developerPayload = purchase.getDeveloperPayload();

            logPurchase(signature, developerPayload);

            BankTransaction transaction = new BankTransaction();
            transaction.setTransactionId(purchase.getPaymentId());
            transaction.setRawPurchaseResult(purchase.getOriginalPurchase().toString());
            transaction.setSignature(signature);

            Optional<MRGSBillingEntities.MRGSBankPurchaseResult> oResult = Optional.of(new BankPurchaseResult(product.getSku(), product,
                transaction, developerPayload));

            final String transactionId = transaction.getTransactionId();
            String currentUser = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
            // Only non-consumable transactions are ever recorded, so consumables always go through
            // validation.
            if (transactions.isTransactionSent(transactionId, currentUser))
            {
                callPurchaseSuccessfulDelegate(oResult);
            }
            else
            {
                // Each sku's result waits for its validation and consumption.
                currentPurchaseResults.put(sku, oResult);
                sendRequestToServer(product, purchase, developerPayload);
            }
        }
        else
        {
            // The lookup just failed, so getProductInfo returns null here and requestFail uses an
            // empty SKU.
            requestFail(MRGSBillingError.MRGSBillingError(3,
                "[MRGS] purchaseComplete failed, case product item is null"), getProductInfo(sku));
        }
    }

    /**
     * Logs the error text and sends it to the payment log. It then builds a failed result with an
     * empty SKU when the product is null and the stored payload, or "" when there is none. The
     * failure delegate also advances a running restore.
     */
    private void requestFail(MRGSError error, MRGSBillingProduct billingProduct)
    {
        MRGSLog.function(true);

        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), billingProduct);
        MRGSPayLog.instance().sendToServer(error.getErrorText());

        String sku = billingProduct != null ? billingProduct.getSku() : "";
        MRGSBillingEntities.MRGSBankTransaction transaction = BillingUtils.toTransaction(billingProduct);
        Optional<String> developerPayloadOptional = payloads.getPayload(billingProduct != null ? billingProduct.getSku() : null);
        MRGSBillingEntities.MRGSBankPurchaseResult result = new BankPurchaseResult(sku, billingProduct,
            transaction, error, developerPayloadOptional.orElse(""));

        callPurchaseFailedDelegate(result);
    }

    /**
     * The server accepted the receipt, so consumption follows.
     */
    private void requestSuccess(Product product)
    {
        MRGSLog.function(true);

        consumeBoughtItemAsync(product);
    }

    /**
     * Builds the receipt-check request and adds it to MRGSTransferManager's sending buffer. The
     * answer comes back through requestSuccess or requestFail with this SKU. Nothing is sent while
     * the SKU is already under verification.
     */
    private void sendRequestToServer(Product product, Purchase purchase, String developerPayload)
    {
        if (!productsOnVerification.contains(product.getSku()))
        {
            MRGSRequest.BankCheckReceipt params2Send = new MRGSRequest.BankCheckReceipt(false);

            String price = purchase.getPrice();
            // The price string is parsed as a double, for example "0.99" together with its
            // currency. An empty price leaves the price unset, and a non-numeric string throws
            // NumberFormatException.
            if (MRGSStringUtils.isNotEmpty(price))
            {
                params2Send.setPrice(Double.parseDouble(price), purchase.getCurrency());
            }

            params2Send.setProductDescription(product.getDescription())
                .setProductTitle(product.getTitle())
                .setProductSku(product.getSku())
                .setTransactionReceipt(purchase.getSignedRequest())
                .setTransactionId(purchase.getPaymentId())
                .setDeveloperPayload(developerPayload)
                .setBilling(getBillingName());

            // For consumables, the user comes from the stored payload when one can be read from
            // it, otherwise the current user, otherwise "".
            if (product.type.equals("cons"))
            {
                params2Send.setUserId(payloads.retrieveUserFromPayload(purchase.getSku())
                    .orElse(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("")));
            }
            else
            {
                params2Send.setUserId(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
            }

            params2Send.setProductType(product.getType());

            MRGSLog.vp("billing params2Send = " + params2Send.build());

            // The SKU is marked before queueing, so a second purchaseComplete for the same SKU,
            // for example during a restore, sends nothing more until an answer arrives.
            this.productsOnVerification.add(purchase.getSku());

            MRGSTransferManager.addToSendingBuffer(params2Send);

            MRGSLog.d("Product info was send");
        }
    }

    /**
     * The cancel result carries the Facebook error code and the stored payload, or null if there
     * is none. It does not advance a running restore.
     */
    private void userCanceledPurchases(Product product, FacebookRequestError error)
    {
        MRGSLog.function();

        MRGSError mrgsError = MRGSBillingError.facebookError(error.getErrorCode(), "User canceled purchase");
        BankPurchaseResult result = new BankPurchaseResult(product.getSku(), product,
            mrgsError, payloads.getPayload(product.getSku()).orElse(null));

        callPurchaseCanceledDelegate(result);
    }

    /**
     * Read only in callLoadProductsFinishedDelegate, so the setting takes effect at the next
     * successful product load.
     */
    @Override
    public void autoRestoreTransactions(boolean autoRestore)
    {
        MRGSLog.d(TAG + " autoRestoreTransactions is " + (autoRestore ? "enabled" : "disabled"));

        this.autoRestoreTransactions = autoRestore;
    }

    /**
     * A null request fails with code 3 and no product.
     */
    @Override
    public void buyItem(final MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest)
    {
        if (purchaseRequest == null)
        {
            requestFail(MRGSBillingError.MRGSBillingError(3,
                "MRGSBankPurchaseRequest can not be null"), null);
            return;
        }

        buyItemInternal(purchaseRequest);
    }

    @Override
    public void buyItem(String sku)
    {
        MRGSLog.function();

        buyItem(sku, "");
    }

    /**
     * A null SKU fails with code 3. The one-argument overload passes "", which is not null and is
     * therefore stored as the payload.
     */
    @Override
    public void buyItem(String sku, String developerPayload)
    {
        MRGSLog.function();

        if (sku == null)
        {
            requestFail(MRGSBillingError.MRGSBillingError(3,
                "Sku can not be null"), null);
            return;
        }

        buyItemInternal(new MRGSBillingEntities.MRGSBankPurchaseRequest(sku, developerPayload));
    }

    @Override
    public String getBillingName() { return "facebook-cloud"; }

    /**
     * Returns a copy, so later product loads do not change the returned list.
     */
    @Override
    public List<MRGSBillingProduct> getLoadedProducts()
    {
        MRGSLog.function();

        return new ArrayList<>(products.values());
    }

    @Override
    public MRGSBillingProduct getProductInfo(String sku)
    {
        return getProductInfoInternal(sku).orElse(null);
    }

    /**
     * Wraps the shared availability check and drops the error text. A null callback skips the
     * check entirely.
     */
    @Override
    public void isBillingAvailable(final Context context, final MRGSBillingAvailableCallback callback)
    {
        MRGSLog.function();
        if (callback != null)
        {
            isBillingAvailable(context, (available, errorString) -> callback.onAvailable(available));
        }
    }

    /**
     * This synchronous form only checks that the Facebook library class can be loaded; it never
     * contacts the service.
     */
    @Override
    public boolean isBillingAvailable(Context context)
    {
        try
        {
            Class.forName("com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary");
            return true;
        }
        catch (ClassNotFoundException e)
        {
            return false;
        }
    }
    
    /**
     * Handles the result of a purchase. A null response or an error fails, the cancel code goes to
     * the cancel callback, and a JSON purchase goes on to proceedPurchase. Errors, cancellations
     * and successes each log a matching metric, while a null response or a missing body logs none.
     */
    public void onPurchasesUpdated(final Product product, final GraphResponse response)
    {
        MRGSLog.function();
        
        if (response == null)
        {
            MRGSLog.d(TAG + " Purchase response is null");
            requestFail(MRGSBillingError.facebookError(1,
                "Purchase response is null"), product);
            return;
        }

        final FacebookRequestError error = response.getError();
        if (error != null)
        {
            if (error.getErrorCode() == CODE_USER_CANCEL)
            {
                BillingMetrics.logCanceledEvent();
                userCanceledPurchases(product, error);
            }
            else
            {
                MRGSLog.d(TAG + " InAppPurchaseLibrary.purchase, failed: " + error);
                BillingMetrics.logFailedEvent();
                requestFail(MRGSBillingError.facebookError(error.getErrorCode(), error.getErrorMessage()), product);
            }
            return;
        }

        final JSONObject jPurchase = response.getJSONObject();
        if (jPurchase == null)
        {
            MRGSLog.d(TAG + " InAppPurchaseLibrary.purchase, jPurchase is null");
            requestFail(MRGSBillingError.facebookError(0,
                    "purchase response is null"), product);
            return;
        }

        BillingMetrics.logPurchasedEvent();
        proceedPurchase(Purchase.from(jPurchase));
    }

    @Override
    public void openSubscriptionManager(Activity activity)
    {
        MRGSLog.d("Not supported yet for facebook-cloud billing");
    }

    @Override
    public void redeemPromoCode(String promoCode) { }

    /**
     * Handles a validation failure. A null SKU falls back to the current request's product; for
     * example, with oldSKU null and a loaded last request "gem_pack", only "gem_pack" is unmarked.
     * An unknown SKU clears every verification mark, and the failure is reported with the product
     * or null.
     */
    @Override
    public void requestFail(int errorCode, String error, String oldSKU, MRGSMap params)
    {
        String sku = oldSKU;

        if (sku == null)
        {
            if (currentPurchaseRequest.isPresent())
            {
                sku = currentPurchaseRequest.get().getProductId();
            }
        }

        Optional<Product> oOldItem = getProductInfoInternal(sku);
        if (oOldItem.isPresent())
        {
            this.productsOnVerification.remove(sku);
        }
        else
        {
            this.productsOnVerification.clear();
        }

        this.requestFail(MRGSBillingError.MRGSBillingError(errorCode, error),
            oOldItem.isPresent() ? oOldItem.get() : null);
    }

    /**
     * Rejects an empty request, checks availability, then collects product details. Each parsed
     * product gets the request's payload and is cached. Requested IDs missing from the response
     * become failed products with NO_INFO status.
     */
    @Override
    public void requestProductsInfo(final MRGSBillingEntities.MRGSBankProductsRequest productsRequest)
    {
        MRGSLog.function();

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();

        if (productsRequest.isEmpty())
        {
            callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(
                MRGSBillingError.MRGSBillingError(3, "productsRequest with empty products")));
            return;
        }

        isBillingAvailable(context, (available, errorString) ->
        {
            if (!available)
            {
                callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(MRGSBillingError.MRGSBillingError(
                    1,
                    errorString != null ? errorString : "requestProductsInfoWithRequest failed, case service unavailable")));
                return;
            }

            new ProductCollector(context, productsRequest).collect(response ->
            {
                // A null response is only logged, and no delegate callback fires.
                if (response == null)
                {
                    MRGSLog.d("requestProductsThread: response is null");
                    return;
                }

                final FacebookRequestError error = response.getError();
                if (error != null)
                {
                    MRGSLog.d(TAG + " SkuDetailsCollector response is null: " + error);
                    callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(
                        MRGSBillingError.facebookError(error.getErrorCode(),
                            "requestProductsThread returned error: " + error)));
                    return;
                }

                final JSONArray jArray = response.getJSONArray();
                if (jArray == null)
                {
                    MRGSLog.d("requestProductsInfoWithRequest: response is not null, but didn't contain product list");
                    // This goes through the success delegate, carrying an error, so auto-restore
                    // can still start.
                    callLoadProductsFinishedDelegate(
                        BankProductsResponse.newInstance(MRGSBillingError.facebookError(1,
                            "Response is not null, but didn't contain product list")));
                    return;
                }

                MRGSBillingEntities.MRGSBankProduct[] downloadedProducts = Product.parseJsonArray(jArray);

                for (int i = 0; i < downloadedProducts.length; ++i)
                {
                    Product product = (Product)downloadedProducts[i];
                    product.developerPayload = productsRequest.getDeveloperPayload();
                    addProductInfo(product);
                }

                // check which products didn't come from server and send error for them
                List<MRGSBillingEntities.MRGSBankProduct> failedProducts = new ArrayList<>();
                // IDs are compared ignoring case. For example, if "Coins_10" and "gems" are
                // requested and the server returns "coins_10", only "gems" becomes a failed
                // product.
                for (String id : productsRequest.getIds())
                {
                    boolean found = false;
                    for (int i = 0; i < downloadedProducts.length; ++i)
                    {
                        if (id.equalsIgnoreCase(downloadedProducts[i].getSku()))
                        {
                            found = true;
                            break;
                        }
                    }

                    if (!found)
                    {
                        Product product = new Product(id);
                        product.errorCode = MRGSFBProductLoadStatuses.MRGS_FB_PRODUCT_LOAD_STATUS_NO_INFO;
                        product.errorString = "Product has no information from server";
                        product.developerPayload = productsRequest.getDeveloperPayload();

                        failedProducts.add(product);

                        MRGSLog.d(TAG + " SkuDetailsCollector failed to load " + id);
                    }
                }

                BankProductsResponse billingResponse = new BankProductsResponse(
                    Arrays.asList(downloadedProducts),
                    failedProducts);

                callLoadProductsFinishedDelegate(billingResponse);
            });
        });
    }

    /**
     * Handles a validation success for oldSKU. An unknown SKU clears every verification mark and
     * fails with code 3; a known SKU is unmarked and then consumed.
     */
    @Override
    public void requestSuccess(String answer, String oldSKU, MRGSMap serverAnswer)
    {
        MRGSLog.function(true);
        MRGSLog.d(TAG + " requestSuccess answer: " + answer);

        Optional<Product> oProduct = getProductInfoInternal(oldSKU);

        if(!oProduct.isPresent())
        {
            MRGSError error = MRGSBillingError.MRGSBillingError(3,
                "Unknown sku: " + oldSKU);

            this.productsOnVerification.clear();

            this.requestFail(error, new BillingProduct(oldSKU));
        }
        else
        {
            this.productsOnVerification.remove(oldSKU);

            requestSuccess(oProduct.get());
        }
    }

    /**
     * Needs loaded products and no restore already running. After the availability check, it
     * collects owned purchases for the loaded products. It keeps entries that parse, match a
     * loaded SKU, are not consumed and are not recorded for the current user, then sends each one
     * through proceedPurchase.
     */
    @Override
    public void restoreTransaction()
    {
        MRGSLog.function();

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).restoreTransactions();

        if (products.isEmpty())
        {
            MRGSLog.d("restoreTransaction called but products list is empty");
            return;
        }

        if (isRestoreTransactionRunning)
        {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }

        isRestoreTransactionRunning = true;

        isBillingAvailable(context, (available, errorString) ->
        {
            if (!available)
            {
                isRestoreTransactionRunning = false;
                MRGSLog.d("restoreTransaction failed, case service unavailable");
                return;
            }

            // Cleared only after availability succeeds, which discards anything left from an
            // earlier run.
            purchasesToBeRestored.clear();

            new OwnedPurchasesCollector(context, Collections.unmodifiableMap(products)).collect(
                response ->
                {
                    // Without a delegate, the whole response is ignored.
                    if (delegate.isPresent())
                    {
                        if (response == null)
                        {
                            MRGSLog.d(TAG + " restoreTransactionInternal failed, response is null");
                            return;
                        }

                        final FacebookRequestError error = response.getError();
                        if (error != null)
                        {
                            MRGSLog.d(TAG + " restoreTransactionInternal failed: " + error);
                            delegate.get().onReceiveFailedRestoreTransactions(
                                MRGSBillingError.facebookError(error.getErrorCode(), error.getErrorMessage()));
                            return;
                        }

                        final JSONArray jArray = response.getJSONArray();
                        if (jArray == null)
                        {
                            MRGSLog.d(TAG + " restoreTransactionInternal onCompleted, doesn't have transactions");
                            delegate.get().onReceiveFailedRestoreTransactions(
                                MRGSBillingError.facebookError(1,
                                    "Unexpected N: response is not null, not an array"));
                            return;
                        }

                        for (int i = 0; i < jArray.length(); ++i)
                        {
                            try
                            {
                                final Purchase purchase = Purchase.from(jArray.getJSONObject(i));

                                MRGSLog.d(TAG + " restoreTransactionInternal purchase[" + i + "]: " + purchase);

                                Optional<Product> oldItem = getProductInfoInternal(purchase.getSku());
                                if (!oldItem.isPresent())
                                {
                                    MRGSLog.d(TAG + " failed, couldn't find local product with sku: " + purchase.getSku());
                                    continue;
                                }

                                if (purchase.isConsumed())
                                {
                                    MRGSLog.d("product[sku=" + oldItem.get().getSku() + "] is already consumed");
                                    continue;
                                }

                                purchasesToBeRestored.add(purchase);
                            }
                            catch (Throwable t)
                            {
                                MRGSLog.d(TAG + " restoreTransactionInternal couldn't parse purchase: " + t);
                            }
                        }

                        final String currentUserId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(null);

                        // ConcurrentLinkedQueue's iterator supports remove, so already-handled
                        // transactions are filtered out in place before processing.
                        Iterator<Purchase> it = purchasesToBeRestored.iterator();
                        while (it.hasNext())
                        {
                            Purchase purchase = it.next();
                            boolean transactionSent = transactions.isTransactionSent(purchase.getPaymentId(), currentUserId);
                            if (transactionSent)
                            {
                                MRGSLog.d("this transaction " + purchase + " is already sent");
                                it.remove();
                            }
                        }

                        // When nothing is left, completion is reported directly on the collector's
                        // callback thread rather than through the UI-thread helper.
                        if (purchasesToBeRestored.isEmpty())
                        {
                            isRestoreTransactionRunning = false;
                            delegate.get().onTransactionsRestoreCompleted();
                            return;
                        }

                        // Each purchase goes through purchaseComplete. Its later success or
                        // failure callback polls one element, which eventually ends the restore.
                        for (Purchase purchase : purchasesToBeRestored)
                        {
                            proceedPurchase(purchase);
                        }
                    }
                }
            );
        });
    }

    /**
     * Passing null clears the delegate, so later events are dropped.
     */
    @Override
    public void setDelegate(MRGSBillingDelegate delegate)
    {
        MRGSLog.function();

        this.delegate = Optional.ofNullable(delegate);
    }
}
