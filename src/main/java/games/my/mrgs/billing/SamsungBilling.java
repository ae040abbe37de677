/*
 * Connects the Samsung in-app purchase helper to the MRGS billing interface. It caches store
 * products by SKU, starts payments, and sends each finished or owned purchase to the MRGS server
 * for receipt checking, consuming it only after the server confirms. All work is asynchronous:
 * requestProductsInfo ends in onGetProducts, buyItem starts a payment on the UI thread that ends
 * in onPayment, and restoreTransaction ends in onGetOwnedProducts. The last two both feed
 * sendRequestToServer, and the server's answer returns through requestSuccess or requestFail.
 * These callbacks share the product cache, a single in-progress product slot, the payload store
 * and the list of SKUs under verification, so products must be loaded before anything can be
 * bought.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.samsung.android.sdk.iap.lib.helper.HelperUtil;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.SamsungUtils;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Класс, ответсвенный за отправку платежей на стороне клиента и получении данных о продуктах
 * в Samsung Store
 */
final class SamsungBilling extends MRGSBilling implements
        OnGetProductsDetailsListener,
        OnPaymentListener,
        OnGetOwnedListListener,
        OnConsumePurchasedItemsListener,
        OnPurchaseValidationListener {

    /**
     * Tag passed to MRGSPayLog.log for every payment log line written here.
     */
    static final String PAYLOG_TAG = "MRGSSamsungBilling";

    /**
     * Stays empty until setDelegate is called; every callback checks isPresent first, so results
     * are dropped without notice while no delegate is set.
     */
    Optional<MRGSBillingDelegate> delegate = Optional.empty();

    /**
     * Taken from the application context in the constructor, not from any caller-supplied context.
     */
    IapHelper iapHelper;

    /**
     * Product cache keyed by SKU, rebuilt in full on each successful product load; being a
     * TreeMap, getLoadedProducts returns products sorted by SKU, and a null key throws
     * NullPointerException on lookup.
     */
    Map<String, MRGSBillingProduct> purchaseItems = new TreeMap<>();


    /**
     * Only read in onGetProducts, so changing it takes effect on the next successful product load.
     */
    private boolean autoRestoreTransactions;

    /**
     * Holds one product only: the purchase in flight. It is set by buyItemInternal, by onPayment
     * when empty, and by onGetOwnedProducts, and cleared only in requestSuccess, so a second buy
     * before the first finishes overwrites it.
     */
    private Optional<BillingProduct> currentProduct = Optional.empty();
    /**
     * SKUs whose receipt has been queued and not yet answered; sendRequestToServer skips a SKU
     * already listed, so a repeated callback for one SKU is not sent twice. It is synchronized
     * because it is touched both from store callbacks and from UI-thread runnables.
     */
    private final List<String> productsOnVerification = Collections.synchronizedList(new ArrayList<>());
    /**
     * Developer payload per product id, written when a buy starts and read back in onPayment and
     * on cancel.
     */
    private final PayloadStorage payloads = new PayloadStorage();

    /**
     * The params are logged before the null checks, so a null argument is logged as "null" and
     * then rejected by Preconditions.
     */
    SamsungBilling(@NonNull final MRGSSamsungBillingParams samsungBillingParams) {
        MRGSLog.d("MRGSSamsungBilling init with: " + samsungBillingParams);

        Preconditions.checkNotNull(samsungBillingParams, "SamsungBillingParams cannot be null.");
        Preconditions.checkNotNull(samsungBillingParams.getOperationMode(), "SamsungBillingParams#OperationMode cannot be null.");

        this.iapHelper = IapHelper.getInstance(MRGService.getAppContext());
        // The MRGS operation mode is mapped to the store's mode through SamsungUtils before the
        // helper uses it.
        this.iapHelper.setOperationMode(SamsungUtils.toSamsungOperationMode(samsungBillingParams.getOperationMode()));
    }

    /**
     * Validation runs in a fixed order, each failure reported through requestFail: unknown SKU
     * gives code 3, no signed-in user gives code 2, and a payload over 255 bytes gives code 1.
     */
    private void buyItemInternal(@NonNull final MRGSBillingEntities.MRGSBankPurchaseRequest bankPurchaseRequest) {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();

        BillingProduct mrgsPurchaseItem = (BillingProduct) getProductInfo(bankPurchaseRequest.getProductId());

        if (mrgsPurchaseItem == null) {
            requestFail(3, "Invalid SKU: " + bankPurchaseRequest.getProductId(), "", null);
            return;
        }
        if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent()) {
            requestFail(2, "[MRGS] BuyItem: Current user is unknown! Payment is not avalable!", "", null);
            return;
        }

        String developerPayload = bankPurchaseRequest.getDeveloperPayload().orElse("");
        // The limit is on encoded bytes, not characters: with the UTF-8 default on Android, 130
        // Cyrillic characters are 260 bytes and are rejected.
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            requestFail(1, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)", bankPurchaseRequest.getProductId(), null);
            return;
        }

        // Set before the payment starts so onPayment can tie the store's answer back to this
        // product and its payload.
        currentProduct = Optional.of(mrgsPurchaseItem);
        payloads.putPayload(bankPurchaseRequest.getProductId(), developerPayload);

        // The payment is started on the UI thread with this object as listener, so the outcome
        // arrives in onPayment.
        MRGSThreadUtil.runOnUiThread(() -> iapHelper.startPayment(bankPurchaseRequest.getProductId(),
                null == developerPayload ? "" : developerPayload,
                false,
                SamsungBilling.this));
    }

    /**
     * Posts the delegate call to the UI thread, matching how the other result paths notify the
     * delegate.
     */
    private void callPurchaseCanceledDelegate(@NonNull final MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveCancelledPurchase(result);
            }
        });
    }

    private void getProductsInfoInternal() {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();

        MRGSLog.d("MRGSSamsungBilling getProductsInfoInternal");
        // Products arrive asynchronously in onGetProducts, which fills the cache and notifies the
        // delegate.
        iapHelper.getProductsDetails("", this);
    }

    /**
     * Maps a store product to a BillingProduct; only a type of exactly "subscription" becomes
     * "subs", any other type becomes "cons".
     */
    private BillingProduct mrgsPurchaseItemFromSamsungProduct(final ProductVo productVo) {
        BillingProduct mrgsPurchaseItem = new BillingProduct();

        mrgsPurchaseItem.sku = productVo.getItemId();
        mrgsPurchaseItem.title = productVo.getItemName();
        mrgsPurchaseItem.description = productVo.getItemDesc();
        mrgsPurchaseItem.price = productVo.getItemPriceString();
        mrgsPurchaseItem.currency = productVo.getCurrencyCode();

        // Price is converted to micros and rounded, e.g. 0.99 becomes 0.99 * 1E06 = 990000.0,
        // stored as "990000"; rounding absorbs floating errors such as 989999.9999.
        mrgsPurchaseItem.priceMicros = String.valueOf(Math.round(productVo.getItemPrice().doubleValue() * 1E06));

        // Тип продукта - subscription или item
        mrgsPurchaseItem.type = productVo.getType().equals("subscription") ? "subs" : "cons";
        return mrgsPurchaseItem;
    }

    /**
     * Returns the new products and also replaces the cache with them.
     */
    private ArrayList<MRGSBillingProduct> mrgsPurchaseItemsFromSamsungProducts(ArrayList<ProductVo> products) {
        ArrayList<MRGSBillingProduct> items = new ArrayList<>(products.size());
        // Clearing first means a SKU missing from the latest response can no longer be bought; if
        // two products share an item id, the later one wins in the cache but both appear in the
        // returned list.
        purchaseItems.clear();

        for (ProductVo product : products) {
            BillingProduct mrgsPurchaseItem = mrgsPurchaseItemFromSamsungProduct(product);
            purchaseItems.put(mrgsPurchaseItem.sku, mrgsPurchaseItem);
            items.add(mrgsPurchaseItem);
        }

        return items;
    }

    public static SamsungBilling newInstance(@NonNull final MRGSSamsungBillingParams samsungBillingParams) {
        return new SamsungBilling(samsungBillingParams);
    }

    /**
     * Forwards the purchase only when both paymentId and purchaseId are present; a null result
     * fails with code 0, a missing id with code 3.
     */
    private void reportPurchase(@Nullable PurchaseVo purchaseVo,
                                @NonNull BillingProduct product) {
        if (purchaseVo == null) {
            requestFail(0, "[Billing] Ответ сервера Samsung не содержал поля 'paymentId'", product.getSku(), null);
        } else {
            // Если оплата прошла
            if (MRGSStringUtils.isEmpty(purchaseVo.getPaymentId())) {
                requestFail(3, "[Billing] Ответ сервера Samsung не содержал поля 'paymentId'", product.getSku(), null);
            } else if (MRGSStringUtils.isEmpty(purchaseVo.getPurchaseId())) {
                requestFail(3, "[Billing] Ответ сервера Samsung не содержал поля 'purchaseId'", product.getSku(), null);
            } else {
                // The verify URL is optional and sent only when non-empty.
                sendRequestToServer(purchaseVo.getPaymentId(), purchaseVo.getPurchaseId(), product, Optional.ofNullable(purchaseVo.getVerifyUrl()));
            }
        }
    }

    /**
     * Builds a nested MRGSMap request with a GET part naming the action and SKU, a POST part with
     * receipt and product data, and SENDING_PARAMS with send flags and raw store fields. It then
     * queues the request with MRGSTransferManager, whose answer comes back through requestSuccess
     * or requestFail.
     */
    private void sendRequestToServer(@NonNull String paymentId,
                                     @NonNull String purchaseId,
                                     @NonNull BillingProduct product,
                                     @NonNull Optional<String> verifyUrl) {

        if (!productsOnVerification.contains(product.getSku())) {
            MRGSPayLog.log(SamsungBilling.PAYLOG_TAG, "verify purchase on server");

            final MRGSMap purchaseItemMap = new MRGSMap();

            purchaseItemMap.put("localizedDescription", product.description);
            purchaseItemMap.put("localizedTitle", product.title);
            purchaseItemMap.put("productIdentifier", product.sku);

            // If micros parse to a positive number and a currency is set, price goes as a decimal,
            // e.g. 990000 * 1e-06 = 0.99 with the currency code; otherwise, or if parsing throws,
            // the formatted price string is sent.
            try {
                final long priceMicros = Long.parseLong(product.getPriceMicros());
                final String currency = product.getCurrency();
                if (priceMicros > 0 && !MRGSStringUtils.isEmpty(currency)) {
                    purchaseItemMap.put("price", priceMicros * 1e-06);
                    purchaseItemMap.put("localeIdentifier", currency);
                } else {
                    purchaseItemMap.put("price", product.price);
                }
            } catch (Throwable e) {
                purchaseItemMap.put("price", product.price);
            }

            final MRGSMap samsungItemMap = new MRGSMap();
            samsungItemMap.put("productId", product.sku);
            samsungItemMap.put("transaction_id", paymentId);
            samsungItemMap.put("price_amount_micros", product.getPriceMicros());
            samsungItemMap.put("price_currency_code", product.getCurrency());
            samsungItemMap.put("type", product.type);

            final MRGSMap params2Send = new MRGSMap();

            final MRGSMap getP = new MRGSMap();
            getP.put("action", "BankCheckReceipt");
            getP.put("sq", product.sku);

            params2Send.put("GET", getP);

            // Stored on the cached product so requestSuccess and requestFail can build the
            // transaction from it once the server answers.
            product.transactionId = paymentId;
            product.transactionReceipt = purchaseId;

            final MRGSMap postP = new MRGSMap();
            postP.put("transactionReceipt", purchaseId);
            // transactionIdentifier carries the SKU, while transactionId carries the store payment
            // id.
            postP.put("transactionIdentifier", product.sku);
            postP.put("transactionId", product.transactionId);
            postP.put("product", purchaseItemMap);
            postP.put("platform", "Android");
            postP.put("billing", "samsung");

            if (!MRGSStringUtils.isEmpty(product.developerPayload)) {
                postP.put("developerPayload", product.developerPayload);
            }
            if (verifyUrl.isPresent() && !MRGSStringUtils.isEmpty(verifyUrl.get())) {
                postP.put("verifyUrl", verifyUrl.get());
            }

            params2Send.put("POST", postP);

            final MRGSMap sendparams = new MRGSMap();
            sendparams.put("SEND_NOW", true);
            sendparams.put("SECURE", true);

            sendparams.put("SAMSUNG_ITEM", samsungItemMap);

            params2Send.put("SENDING_PARAMS", sendparams);

            MRGSLog.vp("billing params2Send = " + params2Send);
            // Marked just before queueing, so any call for the same SKU is skipped until the
            // answer removes it.
            productsOnVerification.add(product.getSku());
            MRGSTransferManager.addToSendingBuffer(params2Send);

            MRGSLog.d("Product info was send");
        }
    }

    /**
     * Reports a cancel with error code 0; with a known product it attaches the ids stored on it
     * and its saved payload, otherwise an empty SKU and payload.
     */
    private void userCanceledPurchases(BillingProduct currentProduct) {
        MRGSLog.function();
        if (currentProduct != null) {
            BankTransaction transaction = new BankTransaction();
            transaction.setTransactionId(currentProduct.transactionId);
            transaction.setRawPurchaseResult(currentProduct.transactionReceipt);

            BankPurchaseResult result = new BankPurchaseResult(currentProduct.getSku(),
                    currentProduct,
                    transaction,
                    payloads.getPayload(currentProduct.getSku()).orElse(null));

            result.error = MRGSBillingError.MRGSBillingError(0,
                    "User canceled purchase");
            callPurchaseCanceledDelegate(result);
        } else {
            MRGSError mrgsError = MRGSBillingError.MRGSBillingError(0,
                    "User canceled purchase but purchase item is empty");
            BankPurchaseResult result = new BankPurchaseResult("",
                    null,
                    mrgsError,
                    "");
            callPurchaseCanceledDelegate(result);
        }
    }

    @Override
    public void autoRestoreTransactions(boolean autoRestore) {
        // Only stores the flag; the restore it triggers runs after the next successful product
        // load.
        autoRestoreTransactions = autoRestore;
    }

    @Override
    public void buyItem(@NonNull final MRGSBillingEntities.MRGSBankPurchaseRequest bankPurchaseRequest) {
        // Guards against callers that ignore the non-null annotation, reporting code 3 with an
        // empty SKU.
        if (bankPurchaseRequest == null) {
            requestFail(3, "MRGSBankPurchaseRequest can not be null", "", null);
            return;
        }

        buyItemInternal(bankPurchaseRequest);
    }

    @Override
    public void buyItem(@NonNull String productId) {
        // Same as buying with an empty developer payload.
        buyItem(productId, "");
    }

    @Override
    public void buyItem(@NonNull final String productId, @Nullable final String developerPayload) {
        // The SKU is checked here before a request is built; buyItemInternal checks it again along
        // with the user and payload.
        final MRGSBillingProduct billingProduct = getProductInfo(productId);
        if (billingProduct == null) {
            requestFail(3, "Invalid SKU: " + productId, "", null);
            return;
        }
        buyItemInternal(new MRGSBillingEntities.MRGSBankPurchaseRequest(productId,
                null == developerPayload ? "" : developerPayload));
    }

    @Override
    public String getBillingName() {
        return "samsung";
    }

    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        // Returns a copy, so callers cannot change the cache.
        return new ArrayList<>(purchaseItems.values());
    }

    @Override
    public MRGSBillingProduct getProductInfo(@NonNull final String productId) {
        // Returns null for any SKU not present in the last loaded product list.
        return purchaseItems.get(productId);
    }

    @Override
    public void isBillingAvailable(@NonNull Context context, @NonNull MRGSBillingAvailableCallback callback) {
        // Answers synchronously; a null callback is ignored.
        if (callback != null) {
            callback.onAvailable(isBillingAvailable(context));
        }
    }

    @Override
    public boolean isBillingAvailable(@NonNull Context context){
        // Billing is available only when HelperUtil.checkAppsPackage returns 0; any other value
        // means unavailable.
        return HelperUtil.checkAppsPackage((context)) == 0;
    }

    /**
     * Consumption results are only logged; a null error object ends silently, and items are listed
     * only when the error code is 0.
     */
    public void onConsumePurchasedItems(ErrorVo errorVo, ArrayList<ConsumeVo> list) {
        if (errorVo == null) {
            return;
        }

        if (errorVo.getErrorCode() != 0) {
            MRGSLog.error("Samsung billing onConsumePurchasedItems eror " + errorVo.getErrorCode());
            return;
        }

        for (ConsumeVo consumableVo : list) {
            MRGSLog.d("Samsung billing Consumed item " + consumableVo.dump());
        }
    }

    // список купленных, но не употребленных предметов
    public void onGetOwnedProducts(ErrorVo errorVo, ArrayList<OwnedProductVo> ownedProducts) {
        // Handles owned purchases from restoreTransaction by resending each eligible one for
        // server verification, which leads to consumption on success.
        if (errorVo == null) {
            return;
        }

        // A non-zero error is logged, but the list is still processed.
        if (errorVo.getErrorCode() != 0) {
            MRGSLog.error(String.format(Locale.US, "Error %s onGetOwnedProducts. %d", errorVo.getErrorString(), errorVo.getErrorCode()));
        }

        for (OwnedProductVo ownedProduct : ownedProducts) {
            String type = ownedProduct.getType();
            boolean isConsumable = ownedProduct.getIsConsumable();

            // Only consumable items of type "item" are resent; subscriptions and non-consumables
            // are skipped.
            if (!type.equals("item") || !isConsumable) {
                continue;
            }

            BillingProduct mrgsPurchaseItem = (BillingProduct) getProductInfo(ownedProduct.getItemId());
            if (mrgsPurchaseItem == null) {
                MRGSLog.error("onGetOwnedProducts MRGSPurchaseItem is empty for productId " + ownedProduct.getItemId());
            } else {
                // Copies the store ids and pass-through payload onto the cached product so the
                // server answer handlers can report them.
                mrgsPurchaseItem.transactionReceipt = ownedProduct.getPurchaseId();
                mrgsPurchaseItem.transactionId = ownedProduct.getPaymentId();
                mrgsPurchaseItem.developerPayload = ownedProduct.getPassThroughParam();
                // Set on each pass, so after the loop currentProduct holds the last resent
                // product.
                currentProduct = Optional.of(mrgsPurchaseItem);
                // No verify URL is available for owned items, so none is sent.
                sendRequestToServer(ownedProduct.getPaymentId(),
                        ownedProduct.getPurchaseId(),
                        mrgsPurchaseItem,
                        Optional.empty());
            }
        }
    }

    // Обработка получения информации о продуктах
    public void onGetProducts(ErrorVo errorVo, ArrayList<ProductVo> products) {
        // A null error object and a non-zero code both end with onReceiveProductsError; only code
        // 0 fills the cache.
        MRGSLog.d("MRGSSamsungBilling onGetProducts " + errorVo);
        // неопределенная ошибка
        if (errorVo == null) {
            MRGSLog.error("Unknown error loading products info from Samsung Store");

            MRGSError mrgsError = MRGSBillingError.MRGSBillingError(0,
                    "Unknown error loading products info from Samsung Store");

            // Кидаем на блок ошибки
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(BankProductsResponse.newInstance(mrgsError));
            }

            return;
        }

        // В Samsung есть ошибка и она нам как-то известна
        // Формируем сообщение об ошибке
        if (errorVo.getErrorCode() != 0) {
            MRGSLog.error(String.format(Locale.US, "Error %s loading products info from Samsung Store. %d",
                    errorVo.getErrorString(),
                    errorVo.getErrorCode()));

            // Keeps the store's own error code and text, unlike the generic code 0 used above.
            MRGSError mrgsError = MRGSBillingError.SamsungError(errorVo.getErrorCode(), errorVo.getErrorString());

            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(BankProductsResponse.newInstance(mrgsError));
            }

            return;
        }

        // Никаких проблем не произошло
        ArrayList<MRGSBillingProduct> items = mrgsPurchaseItemsFromSamsungProducts(products);

        // The delegate is notified before any restore starts, so it has the product list first.
        if (delegate.isPresent()) {
            final BankProductsResponse response = BankProductsResponse.newInstance(items, Collections.emptyList());
            delegate.get().onReceiveProductsResponse(response);
        }

        // Runs after the cache is rebuilt, so owned purchases can be matched to freshly loaded
        // products.
        if (autoRestoreTransactions) {
            restoreTransaction();
        }
    }

    // Обработка нужного платежа
    public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {
        // Если клиент отменил покупку
        if (errorVo != null && errorVo.getErrorCode() == 1) {
            // Code 1 is treated as a user cancel and is checked first, so it is never reported as
            // a failed purchase.
            userCanceledPurchases(currentProduct.orElse(null));
            return;
        }
        // Неопределенная ошибка
        else if (errorVo == null && purchaseVo == null) {
            // Neither an error nor a purchase was returned; reported as a failure with code 0.
            MRGSError mrgsError = MRGSBillingError.MRGSBillingError(0,
                    "Unknown error onPayment from Samsung Store");

            MRGSLog.error(mrgsError.getErrorText());
            if (delegate.isPresent()) {
                BankPurchaseResult result = new BankPurchaseResult(currentProduct.isPresent() ? currentProduct.get().getSku() : "",
                        currentProduct.orElse(null),
                        mrgsError,
                        "");
                delegate.get().onReceiveFailedPurchase(result);
            }
            return;
        }
        // В Samsung есть ошибка и она нам как-то известна
        // Формируем сообщение об ошибке
        else if (errorVo != null && errorVo.getErrorCode() != 0) {
            // Store errors are reported with code 0, and the store's code appears only inside the
            // message text.
            MRGSError mrgsError = MRGSBillingError.MRGSBillingError(0,
                    String.format(Locale.US, "Error %s loading products info from Samsung Store. %d", errorVo.getErrorString(), errorVo.getErrorCode()));

            MRGSLog.error(mrgsError.getErrorText());
            if (delegate.isPresent()) {
                BankPurchaseResult result = new BankPurchaseResult(currentProduct.isPresent() ? currentProduct.get().getSku() : "",
                        currentProduct.orElse(null),
                        mrgsError,
                        "");
                delegate.get().onReceiveFailedPurchase(result);
            }
            return;
        }
        // Ошибки нет, но и данных о покупке тоже нет
        else if (purchaseVo == null) {
            // Error code 0 but no purchase data; reported as a failure.
            MRGSError mrgsError = MRGSBillingError.MRGSBillingError(0,
                    "onPayment don't have error, but also don't have purchaseVo");

            MRGSLog.error(mrgsError.getErrorText());
            if (delegate.isPresent()) {
                BankPurchaseResult result = new BankPurchaseResult(currentProduct.isPresent() ? currentProduct.get().getSku() : "",
                        currentProduct.orElse(null),
                        mrgsError,
                        "");
                delegate.get().onReceiveFailedPurchase(result);
            }
            return;
        }

        // Текущий продукт не выбран: ищем его по данным платежа
        if (!currentProduct.isPresent()) {
            // With no buy in progress here, the product is found by the item id in the payment
            // result.
            BillingProduct purchaseItem = (BillingProduct) getProductInfo(purchaseVo.getItemId());

            if (purchaseItem == null) {
                final MRGSError mrgsError = MRGSBillingError.MRGSBillingError(0,
                        "Samsung onPayment item is null");
                if (delegate.isPresent()) {
                    BankPurchaseResult result = new BankPurchaseResult(currentProduct.isPresent() ? currentProduct.get().getSku() : "",
                            currentProduct.orElse(null),
                            mrgsError,
                            "");
                    delegate.get().onReceiveFailedPurchase(result);
                }
                return;
            }

            purchaseItem.transactionId = purchaseVo.getPaymentId();
            purchaseItem.transactionReceipt = purchaseVo.getPurchaseId();
            currentProduct = Optional.of(purchaseItem);
        }

        // A saved payload overrides the product's field; without one, any payload already on the
        // product is kept.
        Optional<String> devPayloadOptional = payloads.getPayload(currentProduct.get().getSku());
        if (devPayloadOptional.isPresent()) {
            currentProduct.get().developerPayload = devPayloadOptional.get();
        }

        // Отправляем информацию на MRGS сервер
        reportPurchase(purchaseVo, currentProduct.get());
    }

    @Override
    public void openSubscriptionManager(@Nullable Activity activity) {
        // Only logs; no subscription screen is opened.
        MRGSLog.d("Not supported yet for samsung billing");
    }

    @Override
    public void redeemPromoCode(@NonNull String promoCode) {
        // not supported yet
    }

    @Override
    public void requestFail(int errId, @NonNull String errString, @NonNull String prodIdent, @Nullable MRGSMap response) {
        // Runs on the UI thread, removing the SKU from the verification list, or clearing the
        // whole list when the SKU is unknown, e.g. the empty SKU used by the buy checks.
        MRGSThreadUtil.runOnUiThread(() -> {
            MRGSPayLog.log(PAYLOG_TAG, "request fail for item: " + prodIdent);
            BillingProduct productInfo;
            try {
                productInfo = (BillingProduct) getProductInfo(prodIdent);
                if (null != productInfo) {
                    productsOnVerification.remove(productInfo.getSku());
                } else {
                    productInfo = new BillingProduct();
                    productsOnVerification.clear();
                }
            } catch (NullPointerException e) {
                productInfo = new BillingProduct();
                productsOnVerification.clear();
            }

            // Every failure text is sent to the pay log server, even when no delegate is set.
            MRGSPayLog.instance().sendToServer(errString);
            if (delegate.isPresent()) {
                MRGSBillingEntities.MRGSBankTransaction transaction = BillingUtils.toTransaction(productInfo);
                // The raw receipt is attached only when the mapped transaction is a
                // BankTransaction.
                if (transaction instanceof BankTransaction) {
                    ((BankTransaction) transaction).setRawPurchaseResult(productInfo.transactionReceipt);
                }
                final MRGSError error = MRGSBillingError.MRGSBillingError(errId, errString);
                BankPurchaseResult result =
                        new BankPurchaseResult(productInfo.getSku(),
                                productInfo,
                                transaction,
                                error,
                                productInfo.developerPayload);
                delegate.get().onReceiveFailedPurchase(result);
            }
        });
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest requestInfo) {
        // The request is ignored; the full product list is always loaded.
        getProductsInfoInternal();
    }

    /**
     * Runs on the UI thread; success reaches the delegate only for a SKU in the cache, while an
     * unknown SKU clears the whole verification list.
     */
    @Override
    public void requestSuccess(@NonNull String serverResponce, @NonNull String prodIdent, @Nullable MRGSMap response) {
        MRGSThreadUtil.runOnUiThread(() -> {
            MRGSPayLog.log(PAYLOG_TAG, "request success for item: " + prodIdent);
            BillingProduct productInfo = (BillingProduct) getProductInfo(prodIdent);
            if (null != productInfo) {
                productsOnVerification.remove(productInfo.getSku());
            } else {
                productsOnVerification.clear();
            }

            if (delegate.isPresent() && productInfo != null) {
                BankTransaction transaction = new BankTransaction();
                transaction.setTransactionId(productInfo.transactionId);
                transaction.setRawPurchaseResult(productInfo.transactionReceipt);

                BankPurchaseResult result =
                        new BankPurchaseResult(prodIdent,
                                productInfo,
                                transaction,
                                productInfo.developerPayload);
                delegate.get().onReceiveSuccessfulPurchase(result);
            }

            // The pay log is cleared after every success, known SKU or not.
            MRGSPayLog.instance().clear();

            if (productInfo != null) {
                // Consumption happens only after server confirmation, so an unconfirmed purchase
                // stays owned and is resent by the next restore. currentProduct is cleared
                // whichever product succeeded.
                iapHelper.consumePurchasedItems(productInfo.transactionReceipt, this);
                currentProduct = Optional.empty();
            }
        });
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).restoreTransactions();
        // Owned purchases arrive in onGetOwnedProducts, which resends the eligible ones for
        // verification.
        iapHelper.getOwnedList("all", this);
    }

    @Override
    public void setDelegate(MRGSBillingDelegate billingDelegate) {
        // Passing null clears the delegate, silencing all later results.
        delegate = Optional.ofNullable(billingDelegate);
    }
}
