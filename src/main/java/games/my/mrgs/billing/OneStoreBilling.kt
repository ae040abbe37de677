/*
 * Connects to the ONEstore in-app purchase client and bridges its product queries, purchases,
 * sign-in and update flows to the MRGS billing delegate. The client connection is started on a
 * single-thread executor. Requests made before the client is ready are queued in pendingActions
 * and replayed on the UI thread once setup finishes. A purchase goes from onPurchasesUpdated into
 * processPurchase, which sends a receipt to the MRGS server; the answer comes back through
 * requestSuccess or requestFail. After a success the purchase is consumed or acknowledged, and the
 * result stored for its SKU is posted to the delegate on the UI thread.
 */
package games.my.mrgs.billing

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.gaa.sdk.auth.GaaSignInClient
import com.gaa.sdk.auth.SignInResult
import com.gaa.sdk.iap.AcknowledgeParams
import com.gaa.sdk.iap.ConsumeParams
import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.ProductDetail
import com.gaa.sdk.iap.ProductDetailsParams
import com.gaa.sdk.iap.PurchaseClient
import com.gaa.sdk.iap.PurchaseClientStateListener
import com.gaa.sdk.iap.PurchaseData
import com.gaa.sdk.iap.PurchaseFlowParams
import com.gaa.sdk.iap.PurchasesUpdatedListener
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.billing.MRGSBilling.MRGSBillingAvailableCallback
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult
import games.my.mrgs.billing.internal.AcknowledgedPurchases
import games.my.mrgs.billing.internal.BillingCallbacks
import games.my.mrgs.billing.internal.BillingDiagnostic
import games.my.mrgs.billing.internal.Collector
import games.my.mrgs.billing.internal.MRGSPayLog
import games.my.mrgs.billing.internal.OneStoreProduct
import games.my.mrgs.billing.internal.PayloadStorage
import games.my.mrgs.billing.internal.PurchaseKey
import games.my.mrgs.internal.MRGSRequest
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.internal.integration.MRGSIntegrationCheck
import games.my.mrgs.utils.MRGSJson
import games.my.mrgs.utils.MRGSThreadUtil
import games.my.mrgs.utils.optional.Optional
import java.util.ArrayList
import java.util.Collections
import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.text.Charsets

/**
 * Registers itself with the store client as the purchase-update and connection-state listener, and
 * receives the server's receipt answers through requestSuccess and requestFail.
 */
class OneStoreBilling : MRGSBilling(), BillingApi, PurchasesUpdatedListener, BillingListener,
    PurchaseClientStateListener, BillingCallbacks {

    private val purchaseClient: PurchaseClient
    private val signInClient: GaaSignInClient
    /**
     * Used only to run the client's startConnection, so that call happens off the caller's thread.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Work that was asked for before the client was ready; onSetupFinished drains it whatever the
     * setup result.
     */
    private val pendingActions: Queue<Runnable> = ConcurrentLinkedQueue()
    /**
     * During a restore, holds the owned purchases being processed; every delivered success or
     * failure polls one entry, and the restore completes when it is empty.
     */
    private val pendingPurchases: Queue<PurchaseData> = ConcurrentLinkedQueue()
    /**
     * SKU-keyed product cache filled by cacheProduct from product-detail queries; purchases of
     * SKUs missing here are rejected or reported as errors.
     */
    private val productsBySku = ConcurrentHashMap<String, OneStoreProduct>()
    /**
     * Developer payloads per SKU, saved by buyItem and read when building receipts and error
     * results.
     */
    private val payloads = PayloadStorage()
    /**
     * Order id and user id pairs already acknowledged; processPurchase posts these at once instead
     * of sending another receipt.
     */
    private val acknowledgedPurchases = AcknowledgedPurchases()
    /**
     * SKUs whose receipt is waiting for a server answer; a SKU listed here is not sent again by
     * processPurchase.
     */
    private val pendingSkus: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /**
     * Set only by a successful setup; isReady also requires the client's own readiness.
     */
    @Volatile
    private var connected = false

    /**
     * Keeps connectToService from starting a second connection while one is in flight.
     */
    @Volatile
    private var connecting = false

    /**
     * True from a setup result of 11 until handleUpdateResult runs; while set, connectToService
     * does nothing.
     */
    @Volatile
    private var updatingService = false

    /**
     * Raised by restoreTransaction and cleared when the restore query fails, returns nothing, or
     * pendingPurchases drains.
     */
    @Volatile
    private var restoring = false

    private var delegate: Optional<MRGSBillingDelegate> = Optional.empty()

    /**
     * Last request passed to buyItem; used to name the product in cancel and error results when
     * the store gives no purchase data.
     */
    private var currentPurchaseRequest: Optional<MRGSBankPurchaseRequest> = Optional.empty()
    /**
     * Latest result per SKU built by processPurchase, posted when consume or acknowledge succeeds;
     * a newer purchase of the same SKU overwrites it.
     */
    private val currentPurchaseResults = ConcurrentHashMap<String, Optional<MRGSBankPurchaseResult>>()

    /**
     * Market code from getStoreInfoAsync, sent inside each receipt; stays empty until store info
     * arrives.
     */
    private var storeCode: String = ""

    private var autoRestore: Boolean = false

    /**
     * Only builds the clients; the connection itself starts later, through onStart,
     * startConnection or a queued request.
     */
    init {
        MRGSLog.d("OneStoreBilling init")
        val context = MRGService.getAppContext()
        purchaseClient = PurchaseClient.newBuilder(context).setListener(this).build()
        signInClient = GaaSignInClient.getClient(context)
    }

    override fun autoRestoreTransactions(autoRestore: Boolean) {
        MRGSLog.d("OneStoreBilling autoRestoreTransactions is ${if (autoRestore) "enabled" else "disabled"}")
        this.autoRestore = autoRestore
    }

    override fun buyItem(sku: String) {
        buyItem(sku, "")
    }

    /**
     * Returns a fresh list, so callers can change it without touching the cache.
     */
    override fun getLoadedProducts(): MutableList<MRGSBillingProduct> {
        MRGSLog.function()
        val products = mutableListOf<MRGSBillingProduct>()
        products.addAll(productsBySku.values)
        return products
    }

    override fun getProductInfo(sku: String): MRGSBillingProduct? {
        return findProductInfo(sku).orElse(null)
    }

    /**
     * The context is ignored; the answer depends only on connection state.
     */
    override fun isBillingAvailable(context: Context): Boolean {
        return isReady()
    }

    /**
     * Splits store results three ways: success hands purchases to background processing, code 1
     * becomes a cancel result, and any other code becomes error results.
     */
    override fun onPurchasesUpdated(iapResult: IapResult, purchases: MutableList<PurchaseData>?) {
        if (iapResult.isSuccess) {
            BillingMetrics.logPurchasedEvent()
            if (purchases != null) {
                processPurchases(purchases)
            }
        } else if (iapResult.responseCode == 1) {
            BillingMetrics.logCanceledEvent()
            MRGSLog.function()
            var productId = ""
            var product: BillingProduct? = null
            val error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase")
            // Starts with an empty SKU and a placeholder product, which are filled in below when
            // the current request is known.
            val purchaseResult = BankPurchaseResult("", BillingProduct(""), error, null)
            if (currentPurchaseRequest.isPresent) {
                productId = currentPurchaseRequest.get().productId
                purchaseResult.productIdentifier = productId
                product = findProductInfo(productId).orElse(null)
                // Falls back to a bare product for uncached SKUs, so the delegate always receives
                // a product item.
                purchaseResult.purchaseItem = product ?: BillingProduct(productId)
                purchaseResult.developerPayload = currentPurchaseRequest.get().developerPayload.orElse(null)
            } else {
                MRGSLog.d("User canceled purchase, but currentPurchaseRequest not present")
            }
            postCancelledPurchase(purchaseResult)
        } else {
            BillingMetrics.logFailedEvent()
            var message = iapResult.message
            // 10: the user is not signed in to the store
            if (iapResult.responseCode == 10) {
                message = "User is not logged in to the ONEstore. Please login to store!"
            }
            // Lets proceedPurchasesError report per purchase when the store returned data, or fall
            // back to the current request.
            val purchaseOptional = Optional.ofNullable<MutableList<PurchaseData>>(purchases)
            proceedPurchasesError(iapResult.responseCode, message, purchaseOptional)
        }
    }

    override fun onServiceDisconnected() {
        MRGSLog.d("OneStoreBilling onBillingServiceDisconnected")
        // Clearing both flags lets the next connectToService call reconnect.
        connecting = false
        connected = false
    }

    override fun onSetupFinished(iapResult: IapResult) {
        // Clearing connecting first means a later connectToService can retry after a failed setup.
        connecting = false
        connected = iapResult.isSuccess
        when (iapResult.responseCode) {
            PurchaseClient.ResponseCode.RESULT_OK -> {
                MRGSLog.d("OneStoreBilling onBillingSetupFinished")
                queryStoreInfo()
            }
            // the user has to sign in to the store first
            10 -> {
                MRGSLog.d("OneStoreBilling start user sign in.")
                val activity = MRGService.getInstance().currentActivity
                if (activity != null) {
                    // Sign-in needs the UI thread; if it succeeds, handleSignInResult fetches the
                    // store code.
                    MRGSThreadUtil.runOnUiThread(Runnable { launchSignIn(this, activity) })
                } else {
                    MRGSLog.d("Current activity is null can't launch sign in flow!")
                }
            }
            // the store services have to be updated or installed first
            11 -> {
                updatingService = true
                scheduleUpdateOrInstallFlow()
            }
            else -> {
                MRGSLog.d(
                    "OneStoreBilling can not connect to billing service, responseCode: ${iapResult.responseCode}, message: ${iapResult.message}"
                )
            }
        }
        // The queue is copied and cleared, then each action is posted to the UI thread. This
        // happens even after a failed setup, so a queued product query still runs against the
        // client.
        val actions: LinkedList<Runnable> = LinkedList(pendingActions)
        pendingActions.clear()
        while (actions.isNotEmpty()) {
            MRGSThreadUtil.runOnUiThread(actions.poll())
        }
    }

    override fun onStart() {
        MRGSLog.function()
        // Called on every start; connectToService returns early while connected, connecting or
        // updating.
        connectToService()
    }

    override fun onStop() {
        MRGSLog.function()
    }

    override fun openSubscriptionManager(activity: Activity) {
        MRGSLog.function()
        purchaseClient.launchManageSubscription(activity, null)
    }

    override fun redeemPromoCode(code: String) {
        MRGSLog.function()
        MRGSLog.d("OneStoreBilling Not supported")
    }

    override fun requestFail(errorCode: Int, errorMessage: String?, productSku: String?, additionalData: MRGSMap?) {
        // Falls back to the current purchase request when the server answer names no SKU.
        val sku = productSku ?: currentPurchaseRequest.orElse(null)?.productId
        val product = findProductInfo(sku ?: "")
        if (product.isPresent) {
            // Removing the SKU lets a later purchase of it send its receipt again; if the product
            // is unknown, every pending SKU is released instead.
            pendingSkus.remove(product.get().sku)
        } else {
            pendingSkus.clear()
        }
        reportError(MRGSBillingError.MRGSBillingError(errorCode, errorMessage), product.orElse(null))
    }

    override fun requestProductsInfo(request: MRGSBankProductsRequest) {
        MRGSLog.function()
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).loadProducts()
        // An empty request is answered with error code 3 and never reaches the store.
        if (request.isEmpty()) {
            postProductsError(
                BankProductsResponse.newInstance(
                    MRGSBillingError.MRGSBillingError(
                        3,
                        "productsRequest with empty products"
                    )
                )
            )
            return
        }
        // Runs on the UI thread now if ready; otherwise it waits in pendingActions until
        // onSetupFinished.
        val query: Runnable = Runnable { collectProductDetails(this, request) }
        if (isReady()) {
            MRGSThreadUtil.runOnUiThread(query)
        } else {
            pendingActions.add(query)
            connectToService()
        }
    }

    /**
     * The server accepted the receipt. "cons" products are then consumed and all others
     * acknowledged, each after a fresh query of owned purchases.
     */
    override fun requestSuccess(answer: String?, productSku: String?, additionalData: MRGSMap?) {
        MRGSLog.function(true)
        MRGSLog.d("OneStoreBilling requestSuccess answer: $answer")
        // An unknown SKU gets an error result and releases every pending SKU, since there is no
        // single entry to remove.
        val product = findProductInfo(productSku)
        if (!product.isPresent) {
            reportError(
                MRGSBillingError.MRGSBillingError(3, "Unknown sku: $productSku"),
                BillingProduct(productSku ?: "")
            )
            pendingSkus.clear()
        } else {
            // Releasing the SKU before the store round-trip lets new receipts for it be sent while
            // consume or acknowledge is in progress.
            pendingSkus.remove(productSku)
            if (product.get().type == "cons") {
                queryPurchasesForProduct(product)
            } else {
                queryInappForItem(product)
            }
        }
    }

    override fun restoreTransaction() {
        MRGSLog.function()
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic::class.java).restoreTransactions()
        // Each early return only logs; the delegate gets no restore-completed call in these cases.
        if (!isReady()) {
            MRGSLog.d("OneStoreBilling is not available!")
            return
        }
        if (productsBySku.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty")
            return
        }
        if (restoring) {
            MRGSLog.d("restoreTransaction is already running")
            return
        }
        // Set before posting, so a second call while the query is in flight returns early.
        restoring = true
        // startRestoreQuery moves to a background thread, queries all purchases, and hands them to
        // handleRestoreResult.
        val runnable = Runnable { startRestoreQuery(this) }
        if (isReady()) {
            MRGSThreadUtil.runOnUiThread(runnable)
        } else {
            pendingActions.add(runnable)
            connectToService()
        }
    }

    override fun setDelegate(delegate: MRGSBillingDelegate?) {
        MRGSLog.function()
        this.delegate = Optional.ofNullable(delegate)
    }

    override fun startConnection() {
        connectToService()
    }

    /**
     * Flags are checked and set on the caller's thread; only startConnection runs on the executor,
     * and its outcome arrives in onSetupFinished.
     */
    private fun connectToService() {
        MRGSLog.d("OneStoreBilling connectToService: connected=$connected connecting=$connecting updatingService=$updatingService")
        if (connected || connecting || updatingService) {
            return
        }
        connecting = true
        MRGSLog.d("OneStoreBilling startConnection")
        executor.execute { connectPurchaseClient(this) }
    }

    override fun buyItem(sku: String?, developerPayload: String?) {
        MRGSLog.function()
        // A null SKU is reported with error code 3 and a null product.
        if (sku == null) {
            val error = MRGSBillingError.MRGSBillingError(3, "Sku can not be null")
            reportError(error, null)
            return
        }
        buyItem(MRGSBankPurchaseRequest(sku, developerPayload))
    }

    override fun isBillingAvailable(context: Context, callback: MRGSBillingAvailableCallback?) {
        // Answered synchronously from the current connection state.
        callback?.onAvailable(isReady())
    }

    private fun queryPurchasesForProduct(optionalProduct: Optional<OneStoreProduct>) {
        MRGSLog.function()
        // Runs the "inapp" query on a background thread; every matching owned purchase is then
        // consumed.
        MRGSThreadUtil.invokeInBackground { queryInappPurchases(this, optionalProduct) }
    }

    private fun isReady(): Boolean {
        MRGSLog.d("isBillingAvailable: ${connected && purchaseClient.isReady}")
        // A disconnect clears connected even when the client still reports itself ready.
        return connected && purchaseClient.isReady
    }

    private fun postPurchaseResult(purchaseResult: Optional<MRGSBankPurchaseResult>) {
        // An empty result posts nothing, for example when a consume succeeds for a SKU with no
        // stored result.
        if (!purchaseResult.isPresent) {
            return
        }
        val result = purchaseResult.get()
        MRGSThreadUtil.runOnUiThread(Runnable { notifySuccessfulPurchase(this, result) })
    }

    private fun postProductsError(response: BankProductsResponse) {
        MRGSThreadUtil.runOnUiThread(Runnable { notifyProductsError(this, response) });
    }

    private fun postFailedPurchase(result: BankPurchaseResult) {
        MRGSThreadUtil.runOnUiThread(Runnable { notifyFailedPurchase(this, result) })
    }

    private fun postCancelledPurchase(result: BankPurchaseResult) {
        MRGSThreadUtil.runOnUiThread(Runnable { dispatchCancelledPurchase(this, result) })
    }

    private fun postProductsResponse(response: BankProductsResponse) {
        MRGSThreadUtil.runOnUiThread(Runnable { notifyProductsResponse(this, response) });
    }

    private fun notifyRestoreCompleted() {
        MRGSThreadUtil.runOnUiThread(Runnable { notifyRestoreCompletedOnUi(this) })
    }

    override fun getBillingName(): String {
        return "onestore"
    }

    private fun findProductInfo(productInfoId: String?): Optional<OneStoreProduct> {
        MRGSLog.function()
        // A null or uncached id gives an empty Optional instead of an error.
        return if ((productInfoId != null) && productsBySku.containsKey(productInfoId)) {
            val item = productsBySku[productInfoId]
            MRGSLog.d("getProductInfoInternal item is: $item")
            Optional.ofNullable(item)
        } else {
            MRGSLog.d("getProductInfoInternal item is null")
            Optional.empty()
        }
    }

    private fun consumePurchase(product: OneStoreProduct, purchase: PurchaseData?) {
        // A missing purchase is reported with code 1 against the product.
        if (purchase == null) {
            val error = MRGSBillingError.OneStoreError(
                1,
                "OneStoreBilling consume purchase data is null"
            )
            reportError(error, product)
            return
        }
        val consumeParams = ConsumeParams.newBuilder().setPurchaseData(purchase).build()
        // handleConsumeResult posts the result stored for this SKU on success.
        purchaseClient.consumeAsync(consumeParams) { result: IapResult, purchaseData: PurchaseData? ->
            handleConsumeResult(this, product, result, purchaseData)
        }
    }

    private fun processPurchase(purchase: PurchaseData) {
        MRGSLog.function()
        // Any state other than 0 is reported as an error and goes no further.
        if (purchase.purchaseState != 0) {
            val error = MRGSBillingError.OneStoreError(
                0,
                "proceedPurchase state: ${purchase.purchaseState}"
            )
            reportError(error, findProductInfo(purchase.productId).orElse(null) ?: BillingProduct(purchase.productId))
            return
        }
        MRGSLog.function()

        val productId = purchase.productId
        val optionalProduct = findProductInfo(productId)
        val errorMessage: String
        if (optionalProduct.isPresent) {
            val product = optionalProduct.get()
            val productInfo = product.productInfo()
            // The payload saved by buyItem for this SKU, or empty when none was saved, for example
            // for purchases found by a restore.
            val payload = payloads.getPayload(productId).orElse("")
            val purchaseInfo = purchase.originalJson
            val dataSignature = purchase.signature
            MRGSLog.vp("purchaseInfo = $purchaseInfo")
            MRGSLog.vp("dataSignature = $dataSignature")
            MRGSLog.vp("productInfo = $productInfo")
            MRGSLog.vp("payload = $payload")

            val transaction = BankTransaction()
            transaction.transactionId = purchase.orderId
            transaction.rawPurchaseResult = purchaseInfo
            transaction.signature = dataSignature
            transaction.quantity = purchase.quantity
            val purchaseResultOptional =
                Optional.of<MRGSBankPurchaseResult>(BankPurchaseResult(productId, product, transaction, payload))
            // Keyed by order id plus the current user id (empty when no user is signed in), so an
            // acknowledgement is remembered per user.
            if (acknowledgedPurchases.contains(
                    transaction.transactionId,
                    MRGSUsers.getInstance().currentUserIdOptional.orElse("")
                )
            ) {
                postPurchaseResult(purchaseResultOptional)
                return
            }
            // The consume and acknowledge callbacks post the result stored for their SKU.
            currentPurchaseResults[productId] = purchaseResultOptional
            // When a receipt for this SKU is already waiting, only the stored result is replaced;
            // the pending answer will post this newest result.
            if (!pendingSkus.contains(purchase.productId)) {
                val billingParams = MRGSJson.stringWithMap(
                    MRGSMap()
                        .addObject("signature", purchase.signature)
                        .addObject("data", purchase.originalJson)
                        .addObject("marketCode", storeCode)
                )
                val receipt = MRGSRequest.BankCheckReceipt(false)
                val amountMicroStr: String = product.priceMicros
                val amountMicro = amountMicroStr.toLong()

                // Если цена продукта задана в микро-юнитах, то используем их
                if (amountMicro > 0 && product.currency.isNotEmpty()) {
                    receipt.setPrice(amountMicro * 0.000001, product.currency)
                } else {
                    receipt.setPrice(product.price)
                }
                receipt.setProductTitle(product.title)
                    .setProductSku(product.sku)
                    .setTransactionReceipt(billingParams)
                    .setDeveloperPayload(payload)
                    .setTransactionId(purchase.orderId)
                    .setQuantity(purchase.quantity)
                    .setBilling("onestore")

                // For "cons" products the user comes from the payload stored for the SKU, falling
                // back to the current user; other types always use the current user.
                receipt.setUserId(if (product.type == "cons") payloads.retrieveUserFromPayload(product.sku)
                    .orElse(MRGSUsers.getInstance().currentUserIdOptional.orElse("")) else MRGSUsers.getInstance()
                    .currentUserIdOptional.orElse(""))

                receipt.setProductType(product.type)
                receipt.setOneStorePurchaseInfo(
                    purchase.productId,
                    purchase.orderId,
                    product.type,
                    product.priceMicros,
                    product.currency
                )
                MRGSLog.vp("billing params2Send = ${receipt.build()}")
                // The SKU is marked pending before the receipt is queued; requestSuccess or
                // requestFail later releases it.
                pendingSkus.add(product.sku)
                MRGSTransferManager.addToSendingBuffer(receipt)
                MRGSLog.d("Product info was send")
            }
        } else {
            // The product lookup below repeats the failed one, so the error carries a null
            // product.
            errorMessage = "OneStoreBilling purchaseComplete failed, cause. Couldn't find product in cache."
            val error = MRGSBillingError.MRGSBillingError(
                3,
                errorMessage
            )
            reportError(error, findProductInfo(productId).orElse(null))
        }
    }

    private fun acknowledgePurchase(product: OneStoreProduct, purchase: PurchaseData?) {
        // A missing purchase is reported with code 1 against the product.
        if (purchase == null) {
            val error = MRGSBillingError.OneStoreError(
                1,
                "OneStoreBilling acknowledge purchase data is null"
            )
            reportError(error, product)
            return
        }

        // A null order id becomes an empty key part.
        val purchaseKey =
            PurchaseKey(purchase.orderId ?: "", MRGSUsers.getInstance().currentUserIdOptional.orElse(""));

        // When the store already shows the purchase as acknowledged, the key is recorded and the
        // stored result is posted without calling the store.
        if (purchase.isAcknowledged) {
            acknowledgedPurchases.add(purchaseKey)
            postPurchaseResult(currentPurchaseResults[product.sku] ?: Optional.empty())
            return
        }

        val params = AcknowledgeParams.newBuilder().setPurchaseData(purchase).build()

        // handleAcknowledgeResult records the key and posts the stored result on success.
        purchaseClient.acknowledgeAsync(params) { result: IapResult, purchaseData: PurchaseData? ->
            handleAcknowledgeResult(this, product, purchaseKey, result, purchaseData)
        }
    }

    private fun processPurchases(purchases: MutableList<PurchaseData>) {
        MRGSLog.function()
        // The copy keeps background processing apart from the list the store handed in.
        val purchaseCopy: LinkedList<PurchaseData> = LinkedList(purchases)
        MRGSThreadUtil.invokeInBackground { processPurchaseCopy(purchaseCopy, this) }
    }

    private fun queryInappForItem(itemOptional: Optional<OneStoreProduct>) {
        // Queries every product type; handleAcknowledgeQueryResult keeps only purchases of this
        // SKU.
        purchaseClient.queryPurchasesAsync("all") { result, purchases ->
            handleAcknowledgeQueryResult(this, itemOptional, result, purchases)
        }
    }

    private fun proceedPurchasesError(
        responseCode: Int,
        message: String?,
        purchaseOptional: Optional<MutableList<PurchaseData>>
    ) {
        MRGSLog.function()
        MRGSLog.error("proceedPurchasesError: $message")
        // With purchase data, one error is reported per returned purchase; otherwise one error is
        // reported for the current request's SKU, or for an empty SKU.
        if (purchaseOptional != null && purchaseOptional.isPresent) {
            for (purchaseData in purchaseOptional.get()) {
                val productOpt = findProductInfo(purchaseData.productId)
                reportError(
                    MRGSBillingError.OneStoreError(responseCode, message),
                    if (productOpt.isPresent) productOpt.get() else BillingProduct(purchaseData.productId)
                )
            }
            return
        }
        val productId = if (currentPurchaseRequest.isPresent) currentPurchaseRequest.get().productId else ""
        val productOpt = findProductInfo(productId)
        reportError(
            MRGSBillingError.OneStoreError(responseCode, message),
            if (productOpt.isPresent) productOpt.get() else BillingProduct(productId)
        )
    }

    /**
     * Logs the failure, sends its text to the server, and posts a failed result to the delegate on
     * the UI thread. The result includes the payload stored for the SKU, and during a restore it
     * also counts down pendingPurchases.
     */
    private fun reportError(error: MRGSError, product: MRGSBillingProduct?) {
        MRGSLog.function(true)
        MRGSPayLog.log("requestFail", "Answer from server " + error.errorText, product)
        MRGSPayLog.instance().sendToServer(error.errorText)
        val productId = product?.sku ?: ""
        // With a null product the result has an empty SKU and no stored payload.
        val transaction = TransactionFactory.createTransaction(product)
        val devPayload: String = payloads.getPayload(product?.sku).orElse("")
        val purchaseResult = BankPurchaseResult(productId, product, transaction, error, devPayload)
        postFailedPurchase(purchaseResult)
    }

    override fun buyItem(request: MRGSBankPurchaseRequest?) {
        if (request == null) {
            val error = MRGSBillingError.MRGSBillingError(3, "MRGSBankPurchaseRequest can not be null")
            reportError(error, null)
            return
        }
        // Set before validation, so even a rejected attempt becomes the request that later cancel
        // and error results refer to.
        currentPurchaseRequest = Optional.of(request)
        val productId = request.productId
        val product = findProductInfo(productId).orElse(null)
        // Checks run in order: cached product, signed-in user, current activity, payload size. The
        // first failure is reported, and the purchase flow is not launched.
        if (product == null) {
            val error = MRGSBillingError.MRGSBillingError(
                3,
                "Invalid SKU: $productId"
            )
            reportError(error, BillingProduct(productId))
            return
        }

        val userId = MRGSUsers.getInstance().currentUserIdOptional
        if (!userId.isPresent) {
            val error = MRGSBillingError.unknownUser()
            reportError(error, product)
            return
        }

        val activity = MRGService.getInstance().currentActivity
        if (activity == null) {
            val error = MRGSBillingError.OneStoreError(
                1,
                "[MRGS] BuyItem: activity is null"
            )
            reportError(error, product)
            return
        }

        val devPayload = request.developerPayload.orElse(null)
        // The limit counts UTF-8 bytes and a null payload counts as 0: 120 Cyrillic letters take
        // 240 bytes and pass, while 130 take 260 and are rejected.
        if (devPayload?.toByteArray(Charsets.UTF_8)?.size ?: 0 > 255) {
            val error = MRGSBillingError.MRGSBillingError(
                1,
                "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"
            )
            reportError(error, product)
            return
        }

        // Saved per SKU before launch; a second purchase of the same SKU replaces the earlier
        // payload.
        payloads.putPayload(product.sku, devPayload)
        val params = PurchaseFlowParams.newBuilder()
            .setProductId(product.sku)
            .setProductType(product.storeProductType())
            .setQuantity(request.quantity)
            .setDeveloperPayload(devPayload)
            .setGameUserId(userId.get())
            .build()

        MRGSLog.d("OneStoreBilling launch purchase flow.")
        purchaseClient.launchPurchaseFlow(activity, params)
    }

    private fun queryStoreInfo() {
        // The result arrives asynchronously in handleStoreCode.
        purchaseClient.getStoreInfoAsync { result, code ->
            handleStoreCode(this, result, code)
        }
    }

    private fun launchUpdateOrInstallFlow(activity: Activity?) {
        MRGSLog.d("OneStoreBilling launch update or install oneStore services.")
        purchaseClient.launchUpdateOrInstallFlow(activity) { result ->
            handleUpdateResult(this, result)
        }
    }

    /**
     * The activity is captured now and the flow is launched 2500 ms later on the main looper;
     * updatingService stays true until handleUpdateResult.
     */
    private fun scheduleUpdateOrInstallFlow() {
        val activity = MRGService.getInstance().currentActivity
        Handler(Looper.getMainLooper()).postDelayed({
            launchUpdateOrInstallFlow(activity)
        }, 2500L)
    }

    companion object {
        @JvmStatic
        private fun handleStoreCode(billing: OneStoreBilling, result: IapResult, storeCode: String?) {
            if (result.isSuccess) {
                MRGSLog.d("OneStoreBilling store code: $storeCode");
                billing.storeCode = storeCode.orEmpty()
            } else {
                MRGSLog.d("OneStoreBilling can't get store code, responseCode: ${result.responseCode}, ${result.message}");
            }
        }

        @JvmStatic
        private fun connectPurchaseClient(billing: OneStoreBilling) {
            billing.purchaseClient.startConnection(billing)
        }

        @JvmStatic
        private fun launchSignIn(billing: OneStoreBilling, activity: Activity) {
            billing.signInClient.launchSignInFlow(activity) { result ->
                handleSignInResult(billing, result)
            }
        }

        @JvmStatic
        private fun collectProductDetails(billing: OneStoreBilling, request: MRGSBankProductsRequest) {
            val collector = ProductDetailsCollector(billing.purchaseClient, request)
            val collectorCallback = ProductsRequestCallback(billing, request)
            collector.collect(collectorCallback)
        }

        @JvmStatic
        private fun handleSignInResult(billing: OneStoreBilling, result: SignInResult) {
            if (result.isSuccessful) {
                billing.queryStoreInfo()
            } else {
                MRGSLog.d("OneStoreBilling user not logged in in ONEstore!");
            }
        }

        @JvmStatic
        private fun handleUpdateResult(billing: OneStoreBilling, result: IapResult) {
            // Clearing the flag first lets connectToService proceed after a successful update;
            // after a failed one, the connection is ended.
            billing.updatingService = false
            if (result.isSuccess) {
                MRGSLog.d("OneStoreBilling updating success.");
                billing.connectToService()
            } else {
                MRGSLog.d("OneStoreBilling can not update or install oneStore services, responseCode: ${result.responseCode}, message: ${result.message}");
                billing.purchaseClient.endConnection()
            }
        }

        @JvmStatic
        private fun handleConsumeResult(
            billing: OneStoreBilling,
            product: OneStoreProduct,
            result: IapResult,
            purchase: PurchaseData?
        ) {
            // A failure is reported with the store's own code; a success posts the result stored
            // for the SKU. Neither clears that stored result.
            if (result.isFailure) {
                val error = MRGSBillingError.OneStoreError(
                    result.responseCode,
                    result.message
                )
                billing.reportError(error, product)
            } else if (result.isSuccess) {
                MRGSLog.vp("OneStoreBilling consumeOwnedPurchase success")
                billing.postPurchaseResult(billing.currentPurchaseResults[product.sku] ?: Optional.empty())
            }
        }

        @JvmStatic
        private fun handleAcknowledgeResult(
            billing: OneStoreBilling,
            product: OneStoreProduct,
            purchaseKey: PurchaseKey,
            result: IapResult,
            purchase: PurchaseData?
        ) {
            // A failure is reported with code 1 and the store code inside the message. A success
            // records the key, so a later processPurchase of the same order is posted without a
            // receipt.
            if (result.isFailure) {
                val error = MRGSBillingError.OneStoreError(
                    1,
                    "OneStoreBilling acknowledge async is failure: storeCode - ${result.responseCode} message - ${result.message}"
                )
                billing.reportError(error, product)
            } else if (result.isSuccess) {
                billing.acknowledgedPurchases.add(purchaseKey)
                billing.postPurchaseResult(billing.currentPurchaseResults[product.sku] ?: Optional.empty())
            }
        }

        @JvmStatic
        private fun queryPurchases(billing: OneStoreBilling) {
            // Cleared before the query, so entries from an earlier restore do not count toward
            // this one.
            billing.pendingPurchases.clear()
            billing.purchaseClient.queryPurchasesAsync("all") { result, purchases ->
                handleRestoreResult(billing, result, purchases)
            }
        }

        @JvmStatic
        private fun handleRestoreResult(billing: OneStoreBilling, result: IapResult, purchases: MutableList<PurchaseData>?) {
            // A failed query ends the restore with only a log, without the completion callback; an
            // empty list completes the restore at once.
            if (result.isFailure) {
                billing.restoring = false
                MRGSLog.d("OneStoreBilling restoreTransaction error, cause: ${result.message}");
            } else if (result.isSuccess) {
                if (purchases.isNullOrEmpty()) {
                    MRGSLog.d("restoreTransaction list is empty")
                    billing.restoring = false
                    billing.notifyRestoreCompleted()
                    return
                }

                // Every purchase is queued before processing starts, so the countdown in
                // notifySuccessfulPurchase and notifyFailedPurchase begins at the full count; for
                // example, 3 purchases need 3 delivered results before completion fires.
                billing.pendingPurchases.addAll(purchases)
                for (purchase in billing.pendingPurchases) {
                    billing.processPurchase(purchase)
                }
            }
        }

        @JvmStatic
        private fun queryInappPurchases(billing: OneStoreBilling, optionalProduct: Optional<OneStoreProduct>) {
            // Only "inapp" purchases are queried, and each one matching the SKU is consumed.
            billing.purchaseClient.queryPurchasesAsync("inapp") { result, purchases ->
                handleInappQueryResult(billing, optionalProduct, result, purchases)
            }
        }

        @JvmStatic
        private fun startRestoreQuery(billing: OneStoreBilling) {
            MRGSThreadUtil.invokeInBackground { queryPurchases(billing) }
        }

        @JvmStatic
        private fun handleInappQueryResult(
            billing: OneStoreBilling,
            itemOptional: Optional<OneStoreProduct>,
            result: IapResult,
            purchases: MutableList<PurchaseData>?
        ) {
            if (result.isFailure) {
                val error = MRGSBillingError.OneStoreError(
                    1,
                    "OneStoreBilling query purchases is failure: storeCode - ${result.responseCode} message - ${result.message}"
                )
                billing.reportError(error, itemOptional.get())
            } else if (result.isSuccess) {
                for (purchase in purchases!!.filter { it.productId == itemOptional.get().sku }) {
                    billing.consumePurchase(itemOptional.get(), purchase)
                }
            }
        }

        @JvmStatic
        private fun handleAcknowledgeQueryResult(
            billing: OneStoreBilling,
            itemOptional: Optional<OneStoreProduct>,
            result: IapResult,
            purchases: MutableList<PurchaseData>?
        ) {
            if (result.isFailure) {
                val error = MRGSBillingError.OneStoreError(
                    1,
                    "OneStoreBilling query purchases is failure: storeCode - ${result.responseCode} message - ${result.message}"
                )
                billing.reportError(error, itemOptional.get())
            } else if (result.isSuccess) {
                for (purchase in purchases!!.filter { it.productId == itemOptional.get().sku }) {
                    billing.acknowledgePurchase(itemOptional.get(), purchase)
                }
            }
        }

        @JvmStatic
        internal fun cacheProduct(billing: OneStoreBilling, product: OneStoreProduct) {
            MRGSLog.function()
            MRGSLog.d("add item sku: ${product.sku}; item: $product")
            billing.productsBySku[product.sku] = product
            MRGSLog.d("size: ${billing.productsBySku.size}")
        }

        @JvmStatic
        internal fun sendProductsResponse(billing: OneStoreBilling, response: BankProductsResponse) {
            billing.postProductsResponse(response)
        }

        @JvmStatic
        internal fun sendProductsError(billing: OneStoreBilling, response: BankProductsResponse) {
            billing.postProductsError(response)
        }

        @JvmStatic
        private fun notifySuccessfulPurchase(billing: OneStoreBilling, purchaseResult: MRGSBankPurchaseResult) {
            if (billing.delegate.isPresent()) {
                billing.delegate.get()!!.onReceiveSuccessfulPurchase(purchaseResult)
            }
            if (billing.restoring) {
                billing.pendingPurchases.poll()
                if (billing.pendingPurchases.isEmpty()) {
                    billing.restoring = false
                    billing.notifyRestoreCompleted()
                }
            }
        }

        @JvmStatic
        private fun notifyFailedPurchase(billing: OneStoreBilling, purchaseResult: MRGSBankPurchaseResult) {
            if (billing.delegate.isPresent()) {
                billing.delegate.get()!!.onReceiveFailedPurchase(purchaseResult)
            }
            if (billing.restoring) {
                billing.pendingPurchases.poll()
                if (billing.pendingPurchases.isEmpty()) {
                    billing.restoring = false
                    billing.notifyRestoreCompleted()
                }
            }
        }

        @JvmStatic
        private fun dispatchCancelledPurchase(billing: OneStoreBilling, purchaseResult: MRGSBankPurchaseResult) {
            if (billing.delegate.isPresent()) {
                billing.delegate.get()!!.onReceiveCancelledPurchase(purchaseResult)
            }
        }

        @JvmStatic
        private fun notifyProductsResponse(billing: OneStoreBilling, response: MRGSBankProductsResponse) {
            if (billing.delegate.isPresent()) {
                billing.delegate.get()!!.onReceiveProductsResponse(response)
            }
            if (billing.autoRestore) {
                billing.restoreTransaction()
            }
        }

        @JvmStatic
        private fun notifyProductsError(billing: OneStoreBilling, response: MRGSBankProductsResponse) {
            if (billing.delegate.isPresent()) {
                billing.delegate.get()!!.onReceiveProductsError(response)
            }
        }

        @JvmStatic
        private fun notifyRestoreCompletedOnUi(billing: OneStoreBilling) {
            if (billing.delegate.isPresent()) {
                billing.delegate.get()!!.onTransactionsRestoreCompleted()
            }
        }

        @JvmStatic
        private fun processPurchaseCopy(purchaseCopy: LinkedList<PurchaseData>, billing: OneStoreBilling) {
            for (purchase in purchaseCopy) {
                billing.processPurchase(purchase)
            }
        }

        @JvmStatic
        private fun handleProductDetails(
            callback: Collector.ResultCallback<Any>,
            collector: ProductDetailsCollector,
            result: IapResult,
            productDetails: MutableList<ProductDetail>?,
        ) {
            if (result.isSuccess) {
                for (detail in productDetails!!) {
                    collector.products.add(OneStoreProduct(detail))
                }
                callback.onSuccess(collector.products)
            } else {
                MRGSLog.d("Can't get product details from store: ${result.responseCode} - ${result.message}")
                val error: MRGSError = if (result.responseCode == 10) {
                    MRGSBillingError.OneStoreError(
                        result.responseCode,
                        "User is not logged in to the ONEstore. Please login to store!"
                    )
                } else {
                    MRGSBillingError.OneStoreError(1, result.message)
                }
                callback.onFailed(error)
            }
        }
    }

    /**
     * Sends one details query for every requested id with product type "all".
     */
    private class ProductDetailsCollector(
        private val billingClient: PurchaseClient,
        request: MRGSBankProductsRequest
    ) : Collector<Any> {
        private var productIds: ArrayList<String> = ArrayList()
        var products: ArrayList<OneStoreProduct> = ArrayList()

        init {
            // The list is presized to the number of requested items; it is filled later by
            // handleProductDetails.
            products = ArrayList(request.items.count())
            for (rawRequest in request.items) {
                // The first element of each request pair is the product id sent to the store.
                productIds.add(rawRequest.first)
            }
        }

        override fun collect(callback: Collector.ResultCallback<Any>) {
            val params = ProductDetailsParams.newBuilder()
                .setProductIdList(productIds)
                .setProductType("all")
                .build()
            billingClient.queryProductDetailsAsync(params) { result, detailList ->
                handleProductDetails(callback, this, result, detailList)
            }
        }
    }
}
