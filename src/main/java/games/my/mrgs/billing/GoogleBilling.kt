/*
 * Connects the MRGS billing API to the Play Billing Library through one BillingClient, a sku-keyed
 * product cache and delegate callbacks. Any work that needs a connection goes through
 * runWhenConnected, which runs it at once or queues it until onBillingSetupFinished drains the
 * queue. A purchased item has its receipt queued with MRGSTransferManager, and requestSuccess and
 * requestFail take the outcome for a sku. A success then consumes the item (type "cons") or
 * acknowledges it before pendingResult reaches the delegate. A restore fills pendingPurchases, and
 * every success, pending or failure notification polls one entry until the queue empties and
 * completion is reported.
 */
package games.my.mrgs.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import games.my.mrgs.MRGS
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult
import games.my.mrgs.billing.internal.AcknowledgedPurchases
import games.my.mrgs.billing.internal.BillingCallbacks
import games.my.mrgs.billing.internal.BillingDiagnostic
import games.my.mrgs.billing.internal.MRGSPayLog
import games.my.mrgs.billing.internal.PayloadStorage
import games.my.mrgs.billing.internal.PurchaseKey
import games.my.mrgs.billing.internal.PurchasesQuery
import games.my.mrgs.internal.MRGSMobTrackingDispatcher
import games.my.mrgs.internal.MRGSRequest
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.internal.integration.MRGSIntegrationCheck
import games.my.mrgs.utils.MRGSCollections
import games.my.mrgs.utils.MRGSJson
import games.my.mrgs.utils.MRGSPair
import games.my.mrgs.utils.MRGSStringUtils
import games.my.mrgs.utils.MRGSThreadUtil
import games.my.mrgs.utils.optional.Optional
import java.util.Arrays
import java.util.Collections
import java.util.LinkedList
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * One instance plays several listener roles. It is the client's purchase listener, set in init,
 * and its connection listener, passed to startConnection.
 */
internal class GoogleBilling
    : MRGSBilling(), BillingApi, PurchasesUpdatedListener, BillingClientStateListener, BillingListener, BillingCallbacks {

    // True only after onBillingSetupFinished reports OK, and cleared on disconnect. Together with
    // billingClient.isReady it decides isBillingReady.
    @Volatile
    private var connected: Boolean = false
    // Stops connectToService from starting a second attempt while one is under way. It is reset by
    // both the setup callback and the disconnect callback.
    @Volatile
    private var connecting: Boolean = false
    // When set, every successful product load in dispatchProductsResponse is followed by
    // restoreTransaction.
    private var autoRestore: Boolean = false
    // Set while a restore runs. The notify methods use it to count down pendingPurchases and to
    // report completion.
    @Volatile
    private var restoring: Boolean = false

    private var delegate: Optional<MRGSBillingDelegate> = Optional.empty()

    // Log of purchases that were acknowledged or already acknowledged, keyed by order id and user
    // id. handlePurchase checks it so a known transaction skips the receipt step.
    private val transactionLog = AcknowledgedPurchases()
    // Loaded product details keyed by sku. Purchase paths report an error for any sku that was
    // never loaded, so requestProductsInfo has to run before buying.
    private val products = ConcurrentHashMap<String, ProductInfo2>()
    // Actions waiting for a connection. onBillingSetupFinished drains it whether setup succeeded
    // or failed.
    private val pendingActions = ConcurrentLinkedQueue<Runnable>()
    // Purchases found by restoreTransaction. Each outcome notification removes one entry, so its
    // size is the number of results still expected.
    private val pendingPurchases = ConcurrentLinkedQueue<Purchase>()

    // Holds the request most recently passed to launchPurchase or to the subscription change path.
    // Error and cancel callbacks that arrive without a purchase list read its sku and payload.
    private var pendingRequest: Optional<MRGSBankPurchaseRequest> = Optional.empty()
    // Result of the latest PURCHASED purchase not yet in the transaction log. It is dispatched
    // only after consume or acknowledge succeeds.
    private var pendingResult: Optional<MRGSBankPurchaseResult> = Optional.empty()

    // A single thread, so calls to startConnection run one at a time and off the caller's thread.
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    // Skus whose receipt is queued and not yet answered, which keeps a second receipt for the same
    // sku from being sent. The list is synchronized because handlePurchase runs in background work
    // while requestSuccess and requestFail also change it.
    private val pendingSkus = Collections.synchronizedList(ArrayList<String?>())

    // Developer payloads stored per sku when a purchase launches, and read back for every result
    // built for that sku.
    internal val payloadStorage = PayloadStorage()

    @Suppress("MemberVisibilityCanBePrivate")
    internal val billingClient: BillingClient

    // Pending purchases are enabled, so PENDING states reach handlePurchase. The connection itself
    // is started later by connectToService.
    init {
        MRGSLog.d("MRGSGoogleBilling init")
        billingClient = BillingClient.newBuilder(MRGService.getAppContext())
            .enablePendingPurchases()
            .setListener(this)
            .build()
    }

    override fun autoRestoreTransactions(enabled: Boolean) {
        MRGSLog.d("autoRestoreTransactions is " + if (enabled) "enabled" else "disabled")
        // Only stores the flag. It takes effect on the next products response.
        autoRestore = enabled
    }

    override fun buyItem(sku: String?) {
        MRGSLog.function()
        // Passes an empty payload rather than null, so launchPurchase stores an empty string for
        // this sku.
        buyItem(sku, "")
    }

    override fun buyItem(sku: String?, developerPayload: String?) {
        MRGSLog.function()
        // A null sku still reaches the delegate, as onReceiveFailedPurchase with no product.
        if (sku != null) {
            launchPurchase(MRGSBankPurchaseRequest(sku, developerPayload))
        } else {
            reportPurchaseError(MRGSBillingError.MRGSBillingError(3, "Sku can not be null"), null)
        }
    }

    // A request with a non-empty old subscription id is handled as a subscription change. Any
    // other request goes through launchPurchase.
    override fun buyItem(request: MRGSBankPurchaseRequest?) {
        if (request != null) {
            val oldSubId = request.getOldSubscriptionId()
            if (MRGSStringUtils.isNotEmpty(oldSubId)) {
                val newItemSku = request.getProductId()
                val newItemPayload = request.getDeveloperPayload().orElse("")
                MRGSLog.function()
                val newItemOptional = getProductInternal(newItemSku)
                val oldProductOptional = getProductInternal(oldSubId)
                // Both the new and the old product must be in the cache. Otherwise a code 3 error
                // with no product is reported.
                if (newItemOptional.isPresent && oldProductOptional.isPresent) {
                    val newItem = newItemOptional.get()
                    val oldProduct = oldProductOptional.get()
                    // Writes the payload onto the cached product object, so later reads of that
                    // product from the cache see it.
                    newItem.developerPayload = newItemPayload

                    val activity = MRGService.getInstance().currentActivity
                    if (activity == null) {
                        reportPurchaseError(
                            MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null"),
                            newItem
                        )
                    } else {
                        // Set before the user and payload checks, so later cancel or error
                        // callbacks can find the sku. This path does not write payloadStorage.
                        pendingRequest = Optional.of(
                            MRGSBankPurchaseRequest(newItem.sku, newItem.developerPayload)
                        )
                        val userIdOptional = MRGSUsers.getInstance().currentUserIdOptional
                        if (!userIdOptional.isPresent) {
                            reportPurchaseError(MRGSBillingError.unknownUser(), newItem)
                        } else {
                            val payload = newItem.developerPayload
                            // Counts UTF-8 bytes, not characters. For example, 100 characters that
                            // each take 3 bytes give 300 and are rejected.
                            val payloadLength = if (payload != null) payload.toByteArray().size else 0
                            if (payloadLength > 255) {
                                reportPurchaseError(
                                    MRGSBillingError.MRGSBillingError(
                                        1,
                                        "[MRGS] ChangeItem: developerPayload length exceeded (MAX 255)"
                                    ),
                                    newItem
                                )
                            } else {
                                // The change flow waits for a connection in the same way as an
                                // ordinary purchase.
                                runWhenConnected(
                                    SubscriptionUpdateTask(this, oldProduct, newItem, activity)
                                )
                            }
                        }
                    }
                } else {
                    reportPurchaseError(
                        MRGSBillingError.MRGSBillingError(3, "Sku can not be null"),
                        null
                    )
                }
            } else {
                launchPurchase(request)
            }
        } else {
            reportPurchaseError(
                MRGSBillingError.MRGSBillingError(3, "MRGSBankPurchaseRequest can not be null"),
                null
            )
        }
    }

    override fun getLoadedProducts(): List<MRGSBillingProduct> {
        MRGSLog.function()
        // Returns a copy, so products loaded later do not appear in a list already handed out.
        return ArrayList<MRGSBillingProduct>(products.values)
    }

    override fun getProductInfo(sku: String?): MRGSBillingProduct? {
        return getProductInternal(sku).orElse(null)
    }

    override fun isBillingAvailable(context: Context?): Boolean {
        MRGSLog.function()
        // Answers from the current state only and never starts a connection.
        return isBillingReady()
    }

    override fun isBillingAvailable(
        context: Context,
        availableCallback: MRGSBilling.MRGSBillingAvailableCallback?
    ) {
        // When ready, the callback runs on the caller's thread. Otherwise it runs on the UI thread
        // after the next setup result, reporting the readiness at that moment, which is false if
        // setup failed.
        if (isBillingReady()) {
            availableCallback?.onAvailable(isBillingReady())
        } else {
            runWhenConnected {
                MRGSThreadUtil.runOnUiThread { availableCallback?.onAvailable(isBillingReady()) }
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        MRGSLog.d("MRGSGoogleBilling onBillingServiceDisconnected")
        // Clears both flags, so the next runWhenConnected or onStart call reconnects. Queued
        // actions stay until a later setup result.
        connecting = false
        connected = false
    }

    // Queued actions run even after a failed setup, so anything waiting in runWhenConnected still
    // gets an answer. For example, the isBillingAvailable callback then reports false.
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        connecting = false
        connected = billingResult.responseCode == BillingClient.BillingResponseCode.OK
        if (!connected) {
            MRGSLog.d("MRGSGoogleBilling can not connect to billing service " + billingResult.debugMessage)
        } else {
            MRGSLog.d("MRGSGoogleBilling onBillingSetupFinished")
        }
        // The loop works on a copy, so actions queued while these are posted go into the emptied
        // queue rather than into this loop.
        val actions = LinkedList(pendingActions)
        pendingActions.clear()
        while (actions.isNotEmpty()) {
            MRGSThreadUtil.runOnUiThread(actions.poll())
        }
    }

    override fun setDelegate(delegate: MRGSBillingDelegate?) {
        MRGSLog.function()
        this.delegate = Optional.ofNullable(delegate)
    }

    override fun onStart() {
        // Each start tries to connect. onStop only logs, so the connection is left open.
        connectToService()
    }

    override fun onStop() {
        MRGSLog.function()
    }

    override fun startConnection() {
        connectToService()
    }

    // Opens the Play Store subscriptions page for this package with a view intent. startActivity
    // raises ActivityNotFoundException when nothing can handle the URL.
    override fun openSubscriptionManager(activity: Activity) {
        val url = String.format(
            "https://play.google.com/store/account/subscriptions?package=%s", activity.packageName
        )
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        activity.startActivity(intent)
    }

    override fun redeemPromoCode(code: String?) {
        val currentActivity = MRGService.getInstance().currentActivity
        val intent = Intent(
            Intent.ACTION_VIEW, Uri.parse("https://play.google.com/redeem?code=$code")
        )
        // Nothing is opened when there is no current activity.
        currentActivity?.startActivity(intent)
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?) {
        MRGSLog.function()
        // There are three outcomes. OK with a list goes to processPurchases, and a user cancel
        // goes to dispatchUserCanceled. Anything else, including OK with a null list, becomes an
        // error.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
            BillingMetrics.logPurchasedEvent()
            processPurchases(list)
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            BillingMetrics.logCanceledEvent()
            dispatchUserCanceled(Optional.ofNullable<List<Purchase>>(list))
        } else {
            BillingMetrics.logFailedEvent()
            val debugMessage = billingResult.debugMessage
            // Prefers the client's debug message and falls back to the numeric code, so the error
            // text is never empty.
            val reqDebugMessage: String = if (MRGSStringUtils.isNotEmpty(debugMessage)) {
                "onPurchasesUpdated with debugMessage: $debugMessage"
            } else {
                "onPurchasesUpdated with responseCode: " + billingResult.responseCode
            }
            proceedPurchasesError(
                billingResult.responseCode,
                reqDebugMessage,
                Optional.ofNullable<List<Purchase>>(list)
            )
        }
    }

    override fun requestSuccess(answer: String?, sku: String?, serviceData: MRGSMap?) {
        MRGSLog.function(true)
        MRGSLog.d("MRGSGoogleBilling requestSuccess answer: $answer")
        // The sku can be missing. In that case it is rebuilt from the GOOGLE_ITEM purchase info
        // inside the SENDING_PARAMS map.
        var sku = sku

        // serviceData must not be null. The !! throws otherwise.
        val params = serviceData!!.get("SENDING_PARAMS") as MRGSMap?
        if (sku.isNullOrEmpty() && params != null) {
            val item = params.get("GOOGLE_ITEM") as String?
            if (!item.isNullOrEmpty()) {
                sku = BillingProduct.createWithPurchaseInfo(item).sku
            }
        }

        // A cached sku moves on to consume or acknowledge. An unknown sku clears every pending
        // sku, so no later receipt stays blocked, and a code 3 error is reported.
        val productOptional = getProductInternal(sku)
        if (productOptional.isPresent) {
            pendingSkus.remove(sku)
            proceedResponse(productOptional.get())
        } else {
            pendingSkus.clear()
            reportPurchaseError(
                MRGSBillingError.MRGSBillingError(3, "Unknown sku: $sku"),
                BillingProduct(sku)
            )
        }
    }

    override fun requestFail(code: Int, message: String?, productSku: String?, serviceData: MRGSMap?) {
        // When the callback gives no sku, the sku of the last request is used. The code and
        // message reach the delegate unchanged.
        val sku = productSku ?: (if (pendingRequest.isPresent) pendingRequest.get().getProductId() else null)
        val productOptional = getProductInternal(sku)
        if (productOptional.isPresent) {
            pendingSkus.remove(sku)
        } else {
            pendingSkus.clear()
        }

        val error = MRGSBillingError.MRGSBillingError(code, message)
        reportPurchaseError(error, if (productOptional.isPresent) productOptional.get() else null)
    }

    // Nothing happens when no products are loaded, since handlePurchase needs cached products, or
    // when a restore is already running.
    override fun restoreTransaction() {
        MRGSLog.function()
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).restoreTransactions()
        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty")
        } else if (restoring) {
            MRGSLog.d("restoreTransaction is already running")
        } else {
            restoring = true
            // Queries both in-app items and subscriptions, then runs each purchase through
            // handlePurchase. The notify methods poll pendingPurchases as results come back, and
            // the last result ends the restore.
            runWhenConnected {
                MRGSThreadUtil.invokeInBackground {
                    // Cleared before the query, so entries left from an earlier run cannot delay
                    // completion.
                    pendingPurchases.clear()
                    PurchasesQuery.queryAll(
                        billingClient,
                        Arrays.asList(BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS)
                    ).onComplete { purchases ->
                        if (purchases.isEmpty()) {
                            // With no purchases there is nothing to count down, so completion is
                            // reported at once.
                            MRGSLog.d("restoreTransaction list is empty")
                            restoring = false
                            notifyRestoreCompleted()
                        } else {
                            pendingPurchases.addAll(purchases)
                            for (purchase in pendingPurchases) {
                                handlePurchase(purchase)
                            }
                        }
                    }
                }
            }
        }
    }

    // SkuDetailsLoader splits the request by type. Every returned product is cached, and skus the
    // store did not return are listed as missing. For example, a request for a, b and c that
    // returns a and c gives missingProducts [b].
    override fun requestProductsInfo(request: MRGSBankProductsRequest) {
        MRGSLog.function()
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).loadProducts()
        // An empty request fails at once, without connecting.
        if (!request.isEmpty) {
            runWhenConnected {
                SkuDetailsLoader(request, billingClient, object : SkuDetailsLoader.ProductsCallback {
                    override fun onProductsLoaded(products: ArrayList<ProductInfo2>) {
                        for (product in products) {
                            addProduct(product)
                        }
                        val loadedProducts = products.mapTo(HashSet()) { p -> p.sku }
                        val missingProducts = request.items.filter { !loadedProducts.contains(it.first) }
                            .map { it.first }
                        dispatchProductsResponse(BankProductsResponse.newInstance(products, missingProducts))
                    }

                    override fun onProductsFailed(response: BankProductsResponse) {
                        dispatchProductsError(response)
                    }
                }).advance()
            }
        } else {
            dispatchProductsError(
                BankProductsResponse.newInstance(
                    MRGSBillingError.MRGSBillingError(3, "productsRequest with empty products")
                )
            )
        }
    }

    override fun getBillingName(): String {
        return "google"
    }

    private fun dispatchProductsResponse(productsResponse: BankProductsResponse) {
        MRGSThreadUtil.runOnUiThread {
            // The delegate hears first and the restore follows. With autoRestore on, the cache is
            // already filled when restoreTransaction checks it.
            if (delegate.isPresent) {
                delegate.get().onReceiveProductsResponse(productsResponse)
            }
            if (autoRestore) {
                restoreTransaction()
            }
        }
    }

    private fun dispatchProductsError(response: BankProductsResponse) {
        MRGSThreadUtil.runOnUiThread {
            if (delegate.isPresent) {
                delegate.get().onReceiveProductsError(response)
            }
        }
    }

    private fun dispatchFailedPurchase(result: BankPurchaseResult) {
        MRGSThreadUtil.runOnUiThread { notifyFailedPurchase(result) }
    }

    private fun dispatchPendingPurchase(result: BankPurchaseResult) {
        MRGSThreadUtil.runOnUiThread { notifyPendingPurchase(result) }
    }

    // Each notify method polls one restore entry whichever purchase the result belongs to, so only
    // the number of results counts. With 3 restored purchases, the third result reports
    // completion.
    private fun notifyPendingPurchase(result: MRGSBankPurchaseResult) {
        if (delegate.isPresent) {
            delegate.get().onReceivePendingPurchase(result)
        }
        if (restoring) {
            pendingPurchases.poll()
            if (pendingPurchases.isEmpty()) {
                restoring = false
                notifyRestoreCompleted()
            }
        }
    }

    private fun dispatchSuccessfulPurchase(result: Optional<MRGSBankPurchaseResult>) {
        // An empty result, as when no PURCHASED purchase has set pendingResult yet, sends nothing.
        if (!result.isPresent) {
            return
        }
        val purchaseResult = result.get()
        MRGSThreadUtil.runOnUiThread { notifySuccessfulPurchase(purchaseResult) }
    }

    private fun notifyFailedPurchase(result: MRGSBankPurchaseResult) {
        if (delegate.isPresent) {
            delegate.get().onReceiveFailedPurchase(result)
        }
        if (restoring) {
            pendingPurchases.poll()
            if (pendingPurchases.isEmpty()) {
                restoring = false
                notifyRestoreCompleted()
            }
        }
    }

    private fun notifySuccessfulPurchase(result: MRGSBankPurchaseResult) {
        if (delegate.isPresent) {
            delegate.get().onReceiveSuccessfulPurchase(result)
        }
        if (restoring) {
            pendingPurchases.poll()
            if (pendingPurchases.isEmpty()) {
                restoring = false
                notifyRestoreCompleted()
            }
        }
    }

    private fun notifyRestoreCompleted() {
        MRGSThreadUtil.runOnUiThread {
            if (delegate.isPresent) {
                delegate.get().onTransactionsRestoreCompleted()
            }
        }
    }

    private fun connectToService() {
        // Starts a new attempt only when neither connected nor connecting. The startConnection
        // call runs on the single executor thread.
        MRGSLog.d("MRGSGoogleBilling connectToService: connected=$connected connecting=$connecting")
        if (!connected && !connecting) {
            connecting = true
            Log.d("MRGSGoogleBilling", "startConnection")
            executor.execute {
                try {
                    // An exception here is turned into an ERROR setup result, so the flags reset
                    // and queued actions still run.
                    billingClient.startConnection(this@GoogleBilling)
                } catch (e: Exception) {
                    Log.e("MRGSGoogleBilling", "connection failed: $e")
                    val message = e.message
                    // Uses the exception message, or fixed text when it is null or empty.
                    val msg = if (message.isNullOrEmpty()) "Couldn't make the billing connection" else message
                    onBillingSetupFinished(
                        BillingResult.newBuilder()
                            .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                            .setDebugMessage(msg)
                            .build()
                    )
                }
            }
        }
    }

    private fun addProduct(item: ProductInfo2) {
        MRGSLog.function()
        MRGSLog.d("add item sku: " + item.sku + "; item: " + item)
        // A later load of the same sku replaces the cached entry.
        products[item.sku] = item
        MRGSLog.d("size: " + products.size)
    }

    private fun isBillingReady(): Boolean {
        // Needs both this class's flag and the client's own readiness. If either is false, billing
        // counts as not ready.
        val ready = connected && billingClient.isReady
        MRGSLog.d("isBillingAvailable: $ready")
        return ready
    }

    // With a purchase list, one failure is reported per purchase, using the cached product or a
    // bare BillingProduct. Without a list, the last request's sku is looked up and the product may
    // be null.
    private fun proceedPurchasesError(responseCode: Int, message: String, purchases: Optional<List<Purchase>>) {
        MRGSLog.function()
        MRGSLog.error("proceedPurchasesError: $message")
        if (purchases.isPresent) {
            for (purchase in purchases.get()) {
                val error = MRGSBillingError.GoogleBillingError(responseCode, message)
                // Only the first sku of a purchase is used, here and in the other purchase
                // handlers.
                val productOptional = getProductInternal(purchase.skus[0])
                reportPurchaseError(
                    error,
                    if (productOptional.isPresent) productOptional.get() else BillingProduct(purchase.skus[0])
                )
            }
        } else {
            val productOptional = getProductInternal(
                if (pendingRequest.isPresent) pendingRequest.get().getProductId() else ""
            )
            reportPurchaseError(
                MRGSBillingError.GoogleBillingError(responseCode, message),
                if (productOptional.isPresent) productOptional.get() else null
            )
        }
    }

    // With a list, each purchase becomes a cancellation that carries its transaction and stored
    // payload. Without one, a cancellation for the last request's sku is built with error code 0.
    private fun dispatchUserCanceled(purchases: Optional<List<Purchase>>) {
        MRGSLog.function()
        if (purchases.isPresent) {
            for (purchase in purchases.get()) {
                val sku = purchase.skus[0]
                val transaction = BankTransaction.fromPurchase(purchase)
                val productOptional = getProductInternal(sku)
                val bankProduct = if (productOptional.isPresent) productOptional.get() else BillingProduct(sku)
                val payload: String = payloadStorage.getPayload(sku).orElse("")
                dispatchCancelledPurchase(
                    BankPurchaseResult(bankProduct.sku, bankProduct, transaction, payload)
                )
            }
        } else {
            // Stays null when there was no request, which gives an empty sku below.
            var product: MRGSBillingProduct? = null
            if (pendingRequest.isPresent) {
                product = BillingProduct(pendingRequest.get().getProductId())
            }
            val productSku = product?.sku ?: ""
            val error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase")

            val developerPayload: Optional<String>? = if (pendingRequest.isPresent) {
                pendingRequest.get().getDeveloperPayload()
            } else {
                Optional.of("")
            }
            // Every missing payload, whether null, empty Optional or no request, ends up as an
            // empty string.
            val pendingPayload: Optional<String> =
                if (developerPayload == null || !developerPayload.isPresent) Optional.of("") else developerPayload
            dispatchCancelledPurchase(
                BankPurchaseResult(
                    productSku, product,
                    error, pendingPayload.get()
                )
            )
        }
    }

    private fun dispatchCancelledPurchase(result: BankPurchaseResult) {
        MRGSThreadUtil.runOnUiThread {
            if (delegate.isPresent) {
                delegate.get().onReceiveCancelledPurchase(result)
            }
        }
    }

    private fun processPurchases(purchases: List<Purchase>) {
        MRGSLog.function()
        // Copies the list before the background work starts, so later changes by the caller do not
        // reach the loop.
        val pending = LinkedList(purchases)
        MRGSThreadUtil.invokeInBackground {
            for (purchase in pending) {
                handlePurchase(purchase)
            }
        }
    }

    // For consumables, finds the owned in-app purchase for this sku and consumes it, then
    // dispatches pendingResult. A failed query, a missing purchase or a failed consume becomes an
    // error for this product.
    private fun consumePurchase(product: ProductInfo2) {
        MRGSLog.function()
        MRGSThreadUtil.invokeInBackground {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { billingResult, purchaseList ->
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    val reqDebugMessage = "queryPurchases with debugMessage: $billingResult"
                    reportPurchaseError(
                        MRGSBillingError.GoogleBillingError(
                            billingResult.responseCode,
                            reqDebugMessage
                        ), product
                    )
                    return@queryPurchasesAsync
                }
                // isSameSku compares each purchase's first sku with the product's sku.
                val purchaseOptional: Optional<Purchase> = MRGSCollections.find(
                    purchaseList, product.sku,
                    this::isSameSku
                )
                if (purchaseOptional.isPresent) {
                    val purchase = purchaseOptional.get()
                    val consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken).build()

                    billingClient.consumeAsync(consumeParams) { billingResult, outToken ->
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            // pendingResult is read when consume finishes, so it holds whatever
                            // the latest PURCHASED handling stored at that time.
                            dispatchSuccessfulPurchase(pendingResult)
                        } else {
                            reportPurchaseError(
                                MRGSBillingError.GoogleBillingError(
                                    billingResult.responseCode,
                                    "consumeAsync with error: $billingResult"
                                ), product
                            )
                        }
                    }
                } else {
                    reportPurchaseError(
                        MRGSBillingError.MRGSBillingError(1, "Couldn't find purchase."),
                        product
                    )
                }
            }
        }
    }

    private fun getProductInternal(productSku: String?): Optional<ProductInfo2> {
        MRGSLog.function()
        // A null or unknown sku gives an empty Optional, which the purchase paths report as an
        // error.
        return if (productSku != null && products.containsKey(productSku)) {
            val item = products[productSku]
            MRGSLog.d("getProductInfoInternal item is: $item")
            Optional.ofNullable(item)
        } else {
            MRGSLog.d("getProductInfoInternal item is: null")
            Optional.empty()
        }
    }

    private fun launchPurchase(request: MRGSBankPurchaseRequest) {
        MRGSLog.function()
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).buyProduct()
        // Set before any check, so even early errors and later cancellations can name the sku.
        pendingRequest = Optional.of(request)

        val currentActivity = MRGService.getInstance().currentActivity
        val productOptional = getProductInternal(request.getProductId())
        // Checks run in this order: cached product, current activity, known user, then payload
        // size. The first failure is reported and stops the purchase.
        if (!productOptional.isPresent) {
            reportPurchaseError(
                MRGSBillingError.MRGSBillingError(3, "Invalid SKU: " + request.getProductId()),
                BillingProduct(request.getProductId())
            )
            return
        }
        val product = productOptional.get()
        if (currentActivity == null) {
            reportPurchaseError(
                MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null"), product
            )
            return
        }
        val userIdOptional = MRGSUsers.getInstance().currentUserIdOptional
        if (!userIdOptional.isPresent) {
            reportPurchaseError(MRGSBillingError.unknownUser(), product)
            return
        }
        val developerPayload: String? = request.getDeveloperPayload().orElse(null)
        val payload = developerPayload ?: ""
        if (payload.toByteArray().size > 255) {
            reportPurchaseError(
                MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"),
                product
            )
        } else {
            // The payload is stored per sku before the flow opens, so a later purchase of the same
            // sku replaces it.
            payloadStorage.putPayload(request.getProductId(), developerPayload)
            // The activity captured here is used when the flow launches, even if the connection
            // only comes later.
            runWhenConnected {
                BillingMetrics.logPurchasingEvent()
                //account id для хеширования идентификатора пользователя на клиенте
                val billingFlowParamsBuilder =
                    BillingFlowParams.newBuilder().setSkuDetails(product.getSkuDetails())
                // If no account id is given, MRGS.md5 of the current user id is used. A profile id
                // is set only when an account id exists.
                var obfuscatedAccountId = request.getObfuscatedAccountId()
                if (MRGSStringUtils.isEmpty(obfuscatedAccountId)) {
                    if (MRGSStringUtils.isNotEmpty(userIdOptional.get())) {
                        obfuscatedAccountId = MRGS.md5(userIdOptional.get())
                    }
                }
                if (MRGSStringUtils.isNotEmpty(obfuscatedAccountId)) {
                    MRGSLog.vp("setObfuscatedAccountId: $obfuscatedAccountId")
                    billingFlowParamsBuilder.setObfuscatedAccountId(obfuscatedAccountId)
                }

                if (MRGSStringUtils.isNotEmpty(obfuscatedAccountId) &&
                    MRGSStringUtils.isNotEmpty(request.getObfuscatedProfileId())
                ) {
                    MRGSLog.vp("setObfuscatedProfileId: " + request.getObfuscatedProfileId())
                    billingFlowParamsBuilder.setObfuscatedProfileId(request.getObfuscatedProfileId())
                }
                val result = billingClient.launchBillingFlow(
                    currentActivity, billingFlowParamsBuilder.build()
                )
                // Only the launch result is checked here. The purchase outcome arrives later in
                // onPurchasesUpdated.
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    val debugMessage = result.debugMessage
                    val reqDebugMessage: String = if (MRGSStringUtils.isNotEmpty(debugMessage)) {
                        "launchBillingFlow with debugMessage: $debugMessage"
                    } else {
                        "launchBillingFlow with responseCode: " + result.responseCode
                    }
                    reportPurchaseError(
                        MRGSBillingError.GoogleBillingError(result.responseCode, reqDebugMessage),
                        product
                    )
                }
            }
        }
    }

    private fun runWhenConnected(action: Runnable) {
        // If ready, the action is posted to the UI thread at once. If not, it is queued, a
        // connection is started, and onBillingSetupFinished runs it.
        if (isBillingReady()) {
            MRGSThreadUtil.runOnUiThread(action)
        } else {
            pendingActions.add(action)
            connectToService()
        }
    }

    private fun proceedResponse(googleProduct: ProductInfo2) {
        MRGSLog.function(true)
        // Type "cons" is consumed. Every other type, subscriptions included, is acknowledged
        // through queryProductPurchase.
        if (googleProduct.type == "cons") {
            consumePurchase(googleProduct)
        } else {
            queryProductPurchase(googleProduct)
        }
    }

    // All failures go through here. The error is logged and sent through MRGSPayLog, a failed
    // transaction is built for the product, and the stored payload for its sku is attached. A null
    // product gives an empty sku and an empty payload.
    private fun reportPurchaseError(error: MRGSError, product: MRGSBillingProduct?) {
        MRGSLog.function(true)
        MRGSPayLog.log("requestFail", "Answer from server " + error.errorText, product)
        MRGSPayLog.instance().sendToServer(error.errorText)
        val productSku = if (product != null) product.sku else ""
        val transaction = BankTransactionFactory.failed(product)
        val payload = payloadStorage.getPayload(if (product != null) product.sku else null)
        dispatchFailedPurchase(
            BankPurchaseResult(
                productSku, product, transaction, error,
                payload.orElse("")
            )
        )
    }

    private fun handlePurchase(purchase: Purchase) {
        MRGSLog.function()
        // UNSPECIFIED reports an error. PENDING tells the delegate without sending a receipt.
        // PURCHASED either dispatches at once for a logged transaction or sends a receipt.
        when (purchase.purchaseState) {
            Purchase.PurchaseState.UNSPECIFIED_STATE -> {
                reportPurchaseError(
                    MRGSBillingError.MRGSBillingError(0, "proceedPurchase UNSPECIFIED_STATE"),
                    getProductInfo(purchase.skus[0])
                )
            }
            Purchase.PurchaseState.PENDING -> {
                val transaction = BankTransaction.fromPurchase(purchase)
                val bankProductOptional = getProductInternal(purchase.skus[0])
                val bankProduct = if (bankProductOptional.isPresent) bankProductOptional.get() else BillingProduct(purchase.skus[0])
                val googlePayload: String = payloadStorage.getPayload(purchase.skus[0]).orElse("")
                dispatchPendingPurchase(
                    BankPurchaseResult(
                        purchase.skus[0], bankProduct, transaction,
                        googlePayload
                    )
                )
            }
            Purchase.PurchaseState.PURCHASED -> {
                MRGSLog.function()
                val billingProductOptional = getProductInternal(purchase.skus[0])
                // A purchase for a sku that was never loaded is reported as a code 3 error.
                if (billingProductOptional.isPresent) {
                    val billingProduct = billingProductOptional.get()
                    val purchaseInfo = billingProduct.getPurchaseInfo()
                    val purchaseJson = purchase.originalJson
                    val signature = purchase.signature
                    val payload: String = payloadStorage.getPayload(purchase.skus[0]).orElse("")
                    MRGSLog.vp("purchaseData = $purchaseJson")
                    MRGSLog.vp("dataSignature = $signature")
                    MRGSLog.vp("purchaseInfo = $purchaseInfo")
                    MRGSLog.vp("payload = $payload")
                    MRGSMobTrackingDispatcher.dispatchPurchase(purchaseInfo, purchaseJson, signature)
                    val transaction = BankTransaction.fromPurchase(purchase)
                    // Copies the transaction data onto the cached product, so the cache holds the
                    // latest purchase of that sku.
                    billingProduct.transactionId = transaction.transactionId
                    billingProduct.rawPurchaseInfo = transaction.rawPurchaseResult
                    billingProduct.purchaseToken = purchase.purchaseToken
                    val purchaseResult = Optional.of<MRGSBankPurchaseResult>(
                        BankPurchaseResult(
                            billingProduct.sku, billingProduct, transaction, payload
                        )
                    )
                    // A transaction already logged for this user was acknowledged earlier, so it
                    // is reported as successful without a new receipt.
                    if (transactionLog.contains(
                            transaction.transactionId,
                            MRGSUsers.getInstance().currentUserIdOptional.orElse("")
                        )
                    ) {
                        dispatchSuccessfulPurchase(purchaseResult)
                    } else {
                        // Overwrites any earlier result, so consume and acknowledge later dispatch
                        // this latest one.
                        pendingResult = purchaseResult
                        // The receipt is sent to the server only once per sku until it answers
                        if (!pendingSkus.contains(purchase.skus[0])) {
                            val transactionReceipt = MRGSJson.stringWithMap(
                                MRGSMap()
                                    .addObject("signature", purchase.signature)
                                    .addObject("data", purchase.originalJson)
                            )
                            val receiptPurchaseInfo = billingProduct.getPurchaseInfo()
                            val receiptJson = purchase.originalJson
                            val receiptSignature = purchase.signature
                            val receipt = MRGSRequest.BankCheckReceipt(false)
                            receipt.setGooglePurchaseInfo(receiptPurchaseInfo, receiptJson, receiptSignature)
                            // Prefers the exact micros price. For example, 1,990,000 micros
                            // becomes 1.99 in the currency code. Otherwise the product's price is
                            // used.
                            if (billingProduct.getSkuDetails().priceAmountMicros > 0L &&
                                !MRGSStringUtils.isEmpty(billingProduct.getSkuDetails().priceCurrencyCode)
                            ) {
                                receipt.setPrice(
                                    billingProduct.getSkuDetails().priceAmountMicros * 1e-06,
                                    billingProduct.getSkuDetails().priceCurrencyCode
                                )
                            } else {
                                receipt.setPrice(billingProduct.price)
                            }
                            receipt.setProductDescription(billingProduct.description)
                                .setProductTitle(billingProduct.title)
                                .setProductSku(billingProduct.sku)
                                .setTransactionReceipt(transactionReceipt)
                                .setTransactionId(billingProduct.transactionId)
                                .setDeveloperPayload(payload)
                                .setQuantity(purchase.quantity)
                                .setBilling("google")
                            // For consumables, the user is taken from the stored payload, then
                            // from the current user, then left empty.
                            if (billingProduct.type == "cons") {
                                receipt.setUserId(
                                    payloadStorage.retrieveUserFromPayload(purchase.skus[0])
                                        .orElse(MRGSUsers.getInstance().currentUserIdOptional.orElse(""))
                                )
                            } else {
                                receipt.setUserId(MRGSUsers.getInstance().currentUserIdOptional.orElse(""))
                            }
                            if (MRGSStringUtils.isEmpty(purchase.orderId)) {
                                // A purchase without an order id is flagged as promo.
                                receipt.setPromoFlag(true)
                            }
                            // An introductory offer counts only when the price, period and micros
                            // text are all non-empty.
                            val hasIntroductoryOffer = !(MRGSStringUtils.isEmpty(billingProduct.introductoryPrice) ||
                                    MRGSStringUtils.isEmpty(billingProduct.introductoryPeriod) ||
                                    MRGSStringUtils.isEmpty(billingProduct.introductoryPriceMicros))
                            if (hasIntroductoryOffer) {
                                if (billingProduct.getSkuDetails().introductoryPriceAmountMicros > 0L &&
                                    !MRGSStringUtils.isEmpty(billingProduct.getSkuDetails().priceCurrencyCode)
                                ) {
                                    receipt.addOfferPrice(
                                        billingProduct.getSkuDetails().introductoryPriceAmountMicros * 1e-06,
                                        billingProduct.getSkuDetails().priceCurrencyCode
                                    )
                                } else {
                                    receipt.addOfferPrice(billingProduct.getSkuDetails().introductoryPrice)
                                }
                            }
                            receipt.setProductType(billingProduct.type)
                            MRGSLog.d("billing params2Send = " + receipt.build())
                            // The sku is marked before the receipt is queued, so a repeat
                            // PURCHASED update for it, such as from a restore, sends nothing until
                            // requestSuccess or requestFail removes it.
                            pendingSkus.add(purchase.skus[0])
                            MRGSTransferManager.addToSendingBuffer(receipt)
                        }
                    }
                } else {
                    reportPurchaseError(
                        MRGSBillingError.MRGSBillingError(
                            3,
                            "purchaseComplete failed, cause. Couldn't find product in cache."
                        ),
                        getProductInfo(purchase.skus[0])
                    )
                }
            }
        }
    }

    // For non-consumables, finds the owned purchase of the matching type, acknowledges it if
    // needed, logs its key and dispatches pendingResult.
    private fun queryProductPurchase(product: ProductInfo2) {
        MRGSLog.function()
        MRGSThreadUtil.invokeInBackground {
            // Any type other than "subs", including "cons", queries in-app purchases.
            val skuType = if (product.type != "subs") BillingClient.SkuType.INAPP else BillingClient.SkuType.SUBS
            billingClient.queryPurchasesAsync(skuType) { billingResult, purchases ->
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    reportPurchaseError(
                        MRGSBillingError.GoogleBillingError(
                            billingResult.responseCode,
                            "queryPurchases with error: $billingResult"
                        ), product
                    )
                    return@queryPurchasesAsync
                }
                val purchase: Optional<Purchase> = MRGSCollections.find(
                    purchases, product.sku,
                    this::isPurchaseForSku
                )

                if (purchase.isPresent) {
                    val purchaseToAck = purchase.get()
                    val orderId = if (MRGSStringUtils.isNotEmpty(purchaseToAck.orderId))
                        purchaseToAck.orderId
                    else
                        ""
                    val userId = MRGSUsers.getInstance().currentUserIdOptional.orElse("")
                    // The key pairs the order id, or an empty string when it is missing, with the
                    // current user id.
                    val key = PurchaseKey(orderId, userId)

                    // A purchase that is already acknowledged skips the call and is treated as a
                    // success.
                    if (purchaseToAck.isAcknowledged) {
                        transactionLog.add(key)
                        dispatchSuccessfulPurchase(pendingResult)
                    } else {
                        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchaseToAck.purchaseToken).build()
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams) { ackBillingResult ->
                            if (ackBillingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                transactionLog.add(key)
                                dispatchSuccessfulPurchase(pendingResult)
                            } else {
                                reportPurchaseError(
                                    MRGSBillingError.GoogleBillingError(
                                        ackBillingResult.responseCode,
                                        "onAcknowledgePurchaseResponse with error: $ackBillingResult"
                                    ), product
                                )
                            }
                        }
                    }
                } else {
                    reportPurchaseError(
                        MRGSBillingError.MRGSBillingError(1, "Couldn't find purchase."),
                        product
                    )
                }
            }
        }
    }

    // Compares only the first sku of the purchase.
    private fun isSameSku(purchase: Purchase, inputSku: String): Boolean {
        return purchase.skus[0] == inputSku
    }

    private fun isPurchaseForSku(purchase: Purchase, inputSku: String): Boolean {
        return purchase.skus[0] == inputSku
    }

    // Loads sku details one type at a time. The constructor groups the requested skus into in-app
    // and subscription queries. Each advance sends the next query, and the response calls advance
    // again until none remain, then hands all products to the callback. A failed query stops the
    // chain.
    private class SkuDetailsLoader(
        request: MRGSBankProductsRequest,
        private val client: BillingClient,
        private val callback: ProductsCallback
    ) : SkuDetailsResponseListener {

        /**
         * Requested type per sku, so each loaded product gets back the type the caller gave, for
         * example "cons".
         */
        private val productTypes: MutableMap<String?, String?> = TreeMap()
        private val pendingQueries = LinkedList<MRGSPair<String, List<String>>>()
        private val products: ArrayList<ProductInfo2> = ArrayList(request.items.size)

        init {
            val inAppItems = ArrayList<String>()
            val subscriptionItems = ArrayList<String>()
            for (pair in request.items) {
                productTypes[pair.first] = pair.second
                // Any type other than SUBS, including custom ones, is queried as in-app.
                if (BillingClient.SkuType.SUBS == pair.second) {
                    subscriptionItems.add(pair.first)
                } else {
                    inAppItems.add(pair.first)
                }
            }

            // A group with no skus gets no query. With both groups empty, advance reports an empty
            // list at once.
            if (inAppItems.size > 0) {
                pendingQueries.add(MRGSPair(BillingClient.SkuType.INAPP, inAppItems))
            }

            if (subscriptionItems.size > 0) {
                pendingQueries.add(MRGSPair(BillingClient.SkuType.SUBS, subscriptionItems))
            }
        }

        fun advance() {
            // The in-app query runs before the subscription query, because of the order they were
            // added.
            val pair = pendingQueries.poll()
            if (pair != null) {
                val paramsBuilder = SkuDetailsParams.newBuilder()
                paramsBuilder.setSkusList(pair.second).setType(pair.first)
                client.querySkuDetailsAsync(paramsBuilder.build(), this)
            } else {
                callback.onProductsLoaded(products)
            }
        }

        /**
         * On OK, the products are added and the next query starts. On failure, products loaded so
         * far are not delivered and an error with code 1 is reported.
         */
        override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>) {
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                for (details in skuDetailsList) {
                    val product = ProductInfo2.fromSkuDetails(details)
                    product.type = productTypes[details.sku]
                    products.add(product)
                }
                advance()
            } else {
                val errorText =
                    "Error loading skuDetails. Response code: " + billingResult.responseCode
                MRGSLog.error(errorText)
                val error = MRGSBillingError.GoogleBillingError(1, errorText)
                callback.onProductsFailed(BankProductsResponse.newInstance(error))
            }
        }

        /**
         * One of these ends each loader run.
         */
        interface ProductsCallback {
            fun onProductsLoaded(products: ArrayList<ProductInfo2>)
            fun onProductsFailed(response: BankProductsResponse)
        }
    }
}
