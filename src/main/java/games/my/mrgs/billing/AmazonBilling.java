/*
 * Connects the Amazon Appstore purchasing SDK to the MRGS billing interface. It caches Amazon
 * product data as BillingProduct entries keyed by SKU, starts purchases, and sends each new or
 * restored receipt to a server check before the delegate hears of a success. A purchase runs
 * buyItem → startPurchase → PurchasingService.purchase → onPurchaseResponse →
 * verifyPurchaseOnServer → requestSuccess or requestFail. A restore runs restoreTransaction →
 * onPurchaseUpdatesResponse → a product-data request tagged by productDataRequestId →
 * handleRestoreProductData → matchRestoredReceipts → the same verification. The restore counts as
 * finished once restoredReceipts is empty, and delegate callbacks are posted to the UI thread.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.amazon.device.drm.LicensingService;
import com.amazon.device.drm.model.AppstoreSDKModes;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.ActivityHook;
import games.my.mrgs.billing.internal.BillingCallbacks;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.ReceiptTracker;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSSharedPreferences;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

final class AmazonBilling extends MRGSBilling implements PurchasingListener, BillingCallbacks {

  /**
   * A products request is answered from productsBySku only while the last successful fetch is
   * younger than five minutes and every requested SKU is cached.
   */
  private static final long cacheTtlMillis = TimeUnit.MINUTES.toMillis(5);

  /**
   * Holds one receipt from a purchase-updates response together with the Amazon user data of that
   * response, so it can be verified after product details arrive.
   */
  private static final class RestoredReceipt {
    final String sku;
    final Receipt receipt;
    final UserData userData;
    RestoredReceipt(Receipt receipt, UserData userData) {
      this.sku = receipt.getSku();
      this.receipt = receipt;
      this.userData = userData;
    }
  }

  /**
   * Empty until setDelegate is called with a non-null delegate; every notify path checks for
   * presence, so events without a delegate are dropped.
   */
  private Optional<MRGSBillingDelegate> delegate = Optional.empty();
  /**
   * Set only when an ordinary (non-restore) product-data response succeeds.
   */
  private long lastProductsFetchTime = 0;

  /**
   * SKU → BillingProduct. It is filled only by ordinary product-data responses and is never
   * cleared here, so entries outlive the five-minute window.
   */
  private final ConcurrentHashMap productsBySku = new ConcurrentHashMap();
  /**
   * Receipt ID → RestoredReceipt for the running restore. Entries leave when the server answers or
   * when no owning user is stored, and an empty map marks the restore as done.
   */
  private final ConcurrentHashMap restoredReceipts = new ConcurrentHashMap();
  /**
   * Amazon RequestId → product for purchases in flight, so a failed purchase response can name its
   * product; onPurchaseResponse removes the entry in every branch.
   */
  private final ConcurrentHashMap purchaseRequests = new ConcurrentHashMap();
  /**
   * The latest fresh purchase awaiting server verification; requestSuccess reports it when the
   * verified receipt did not come from a restore.
   */
  private Optional<MRGSBillingEntities.MRGSBankPurchaseResult> pendingPurchaseResult = Optional.empty();
  /**
   * Receipt IDs already sent for verification, so the same receipt is not sent twice while its
   * answer is pending.
   */
  private final List<String> verifiedReceiptIds = Collections.synchronizedList(new ArrayList<>());
  /**
   * Records verified non-consumable transactions per user; onPurchaseResponse skips the server
   * check for a transaction it already holds.
   */
  private final ReceiptTracker receiptTracker = new ReceiptTracker();
  private final PayloadStorage payloadStorage = new PayloadStorage();
  /**
   * ID of the product-data request made by a restore; onProductDataResponse compares against it to
   * tell restore responses from ordinary ones.
   */
  private RequestId productDataRequestId;

  /**
   * When true, every products response, cached ones included, starts restoreTransaction.
   */
  private boolean autoRestore;
  /**
   * True from restoreTransaction until completion or failure; a second restore is refused while
   * set.
   */
  private volatile boolean restoreInProgress;
  /**
   * Stays false until the license callback runs, so purchases verified before then go to the
   * server.
   */
  private boolean sandboxMode = false;

  /**
   * All setup runs on the UI thread, and any exception there is only logged, leaving the instance
   * without a registered listener.
   */
  private AmazonBilling(final Context context) {
    MRGSThreadUtil.runOnUiThread(() -> {
      try {
        // Registration routes every Amazon response to this object's on*Response methods.
        PurchasingService.registerListener(context, this);
        final Activity currentActivity = MRGService.getInstance().getCurrentActivity();
        if (currentActivity != null) {
          ActivityHook.attach(currentActivity);
        }

        // The license callback decides sandboxMode from the SDK mode it reports.
        LicensingService.verifyLicense(context, response -> {
          final String appstoreSDKMode = LicensingService.getAppstoreSDKMode();
          sandboxMode = AppstoreSDKModes.SANDBOX.name().equals(appstoreSDKMode);
        });
      } catch (Exception e) {
        MRGSLog.error("Couldn't initialize MRGSAmazonBilling.", e);
      }
    });
  }

  public static AmazonBilling create() {
    return new AmazonBilling(MRGService.getAppContext());
  }

  @Override
  public final void setDelegate(MRGSBillingDelegate delegate) {
    MRGSLog.function();
    this.delegate = Optional.ofNullable(delegate);
  }

  @Override
  public final String getBillingName() {
    return "amazon";
  }

  /**
   * SKUs are the first element of each request pair. A cached answer returns every cached product
   * with no unavailable SKUs, not only the requested ones. For example, with a and b cached two
   * minutes ago, a request for {a} returns a and b from cache, while {a, c} refetches both.
   */
  public final void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest productsRequest) {
    MRGSLog.function();
    if (productsRequest != null && !productsRequest.isEmpty()) {
      final HashSet skus = new HashSet();
      for (MRGSPair item : productsRequest.getItems()) {
        skus.add(item.first);
      }
      MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();
      if (this.productsBySku.isEmpty() || System.currentTimeMillis() > this.lastProductsFetchTime + cacheTtlMillis) {
        PurchasingService.getProductData(skus);
      } else {
        boolean hasUncachedSku = false;
        Iterator iterator = skus.iterator();
        while (iterator.hasNext()) {
          String sku = (String) iterator.next();
          if (!this.productsBySku.containsKey(sku)) {
            hasUncachedSku = true;
            break;
          }
        }

        if (hasUncachedSku) {
          PurchasingService.getProductData(skus);
        } else {
          this.notifyProductsResponse(BankProductsResponse.newInstance(new ArrayList(this.productsBySku.values()), Collections.emptyList()));
        }
      }
    } else {
      // A null or empty request is reported as error code 3 without contacting Amazon.
      notifyProductsError(BankProductsResponse.newInstance(MRGSBillingError.MRGSBillingError(3, "productsRequest with empty products")));
    }
  }

  /**
   * Ordinary responses fill the cache and notify the delegate, while the response to a restore's
   * product request goes to handleRestoreProductData instead.
   */
  public final void onProductDataResponse(final ProductDataResponse response) {
    final RequestId requestId = response.getRequestId();
    if (requestId.equals(this.productDataRequestId)) {
      this.handleRestoreProductData(response);
    } else {
      switch (response.getRequestStatus()) {
        case SUCCESSFUL:
          Map productData = response.getProductData();
          final ArrayList products = new ArrayList(productData.size());
          for (Product product : (Collection<Product>) productData.values()) {
            BillingProduct item = toBillingProduct(product);
            products.add(item);
            MRGSLog.function();
            MRGSLog.d("add item sku: " + item.getSku() + "; item: " + item);
            productsBySku.put(item.getSku(), item);
            MRGSLog.d("size: " + productsBySku.size());
          }

          // A null unavailable-SKU set is passed on as an empty set.
          final Set<String> unavailableSkus = response.getUnavailableSkus() != null ? response.getUnavailableSkus() : new HashSet<>();
          lastProductsFetchTime = System.currentTimeMillis();
          notifyProductsResponse(BankProductsResponse.newInstance(products, unavailableSkus));
          break;
        default:
          // The failure message carries the ordinal of Amazon's request status.
          MRGSError error = MRGSBillingError.MRGSBillingError(3, ("Amazon just return failed status: " + response.getRequestStatus().ordinal()));
          notifyProductsError(BankProductsResponse.newInstance(error));
          break;
      }
    }
  }

  /**
   * On success the receipt's owner is stored first, so a later restore can find which user to
   * verify it for. A transaction that receiptTracker already holds for the current user is
   * reported at once without a server check; otherwise the result waits in pendingPurchaseResult
   * until requestSuccess.
   */
  public final void onPurchaseResponse(final PurchaseResponse response) {
    if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
      MRGSLog.function();
      final Receipt receipt = response.getReceipt();
      final SharedPreferences.Editor editor = MRGSSharedPreferences.newInstance("amazon.receipt.preferences").edit();
      final String currentUserId = MRGSUsers.getInstance().getCurrentUserId();
      editor.putString(receipt.getReceiptId(), currentUserId);
      editor.apply();
      String sku = response.getReceipt().getSku();
      // Only cached products can be completed; a purchase for an uncached SKU becomes error code
      // 3.
      final BillingProduct productInfo = (BillingProduct) this.getProductInfo(sku);
      if (productInfo != null) {
        // The payload was stored by SKU in startPurchase, and an absent one becomes an empty
        // string.
        final String payload = (String) payloadStorage.getPayload(productInfo.getSku()).orElse("");
        final MRGSBillingEntities.MRGSBankTransaction bankTransaction = BankTransaction.fromPurchase(response);
        // The transaction ID is written onto the shared cached product; requestSuccess later reads
        // it from there when recording non-consumables.
        productInfo.transactionId = bankTransaction.getTransactionId();
        productInfo.rawPurchaseInfo = bankTransaction.getRawPurchaseResult();
        BankPurchaseResult result = new BankPurchaseResult(sku, productInfo, bankTransaction, payload);
        if (!receiptTracker.contains(bankTransaction.getTransactionId(), MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""))) {
          this.pendingPurchaseResult = Optional.of(result);
          this.verifyPurchaseOnServer(productInfo, response.getReceipt(), response.getUserData(), MRGSUsers.getInstance().getCurrentUserId(), payload);
        } else {
          this.notifyPurchaseResult(Optional.of(result));
        }
      } else {
        MRGSError error = MRGSBillingError.MRGSBillingError(3, "[Billing] MRGSPurchaseItem not found by sku: " + sku);
        this.reportPurchaseError(error, null);
      }
    } else {
      MRGSError error;
      MRGSBillingProduct productInfo;
      String statusInfo = "";
      int errorCode = 3;
      // ALREADY_PURCHASED maps to code 1, every other failure status to code 3, and a status
      // matched by none of these branches gets the message "Unknown error".
      if (response.getRequestStatus() == PurchaseResponse.RequestStatus.ALREADY_PURCHASED) {
        statusInfo = "[Billing] Already purchased";
        errorCode = 1;
      } else if (response.getRequestStatus() == PurchaseResponse.RequestStatus.INVALID_SKU) {
        statusInfo = "[Billing] Invalid sku";
      } else if (response.getRequestStatus() == PurchaseResponse.RequestStatus.NOT_SUPPORTED) {
        statusInfo = "[Billing] Not supported";
      } else if (response.getRequestStatus() == PurchaseResponse.RequestStatus.FAILED) {
        statusInfo = "[Billing] Failed";
      }

      // May be null if the request was not started through startPurchase, in which case the error
      // carries no product.
      productInfo = (MRGSBillingProduct) purchaseRequests.get(response.getRequestId());
      if ("".equals(statusInfo)) {
        error = MRGSBillingError.MRGSBillingError(3, "[Billing] Unknown error");
      } else {
        error = MRGSBillingError.MRGSBillingError(errorCode, statusInfo);
      }

      this.reportPurchaseError(error, productInfo);
    }

    purchaseRequests.remove(response.getRequestId());
  }

  private void notifyProductsResponse(final BankProductsResponse response) {
    MRGSThreadUtil.runOnUiThread(() -> {
      if (delegate.isPresent()) {
        delegate.get().onReceiveProductsResponse(response);
      }

      // Auto-restore runs after every products response delivered on the UI thread.
      if (autoRestore) {
        restoreTransaction();
      }
    });
  }

  private void notifyProductsError(final BankProductsResponse result) {
    MRGSThreadUtil.runOnUiThread(() -> {
      if (delegate.isPresent()) {
        delegate.get().onReceiveProductsError(result);
      }
    });
  }

  /**
   * Receipts are keyed by receipt ID, so repeats collapse. With none collected, the restore
   * finishes at once. Otherwise one product-data request covers the distinct SKUs of all collected
   * receipts, and its ID is kept for routing.
   */
  public final void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
    if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
      for (Receipt receipt : response.getReceipts()) {
        this.restoredReceipts.put(receipt.getReceiptId(), new RestoredReceipt(receipt, response.getUserData()));
      }
    } else {
      MRGSLog.d("restoreTransaction failed: status" + response.getRequestStatus().ordinal());
    }

    if (this.restoredReceipts.isEmpty()) {
      MRGSLog.d("restoreTransaction list is empty");
      this.productDataRequestId = null;
      this.restoreInProgress = false;
      this.notifyRestoreCompleted();
    } else {
      HashSet skus = new HashSet();
      for (RestoredReceipt restored : (Collection<RestoredReceipt>) restoredReceipts.values()) {
        skus.add(restored.sku);
      }
      this.productDataRequestId = PurchasingService.getProductData(skus);
    }
  }

  private void handleRestoreProductData(ProductDataResponse response) {
    // Cleared first so any later product-data response is handled as an ordinary one.
    this.productDataRequestId = null;
    if (response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL) {
      // Matching reads shared preferences, so it runs off the UI thread.
      MRGSThreadUtil.invokeInBackground(() -> {
        matchRestoredReceipts(response);
      });
    } else {
      MRGSLog.d("a" + "restoreTransaction failed: status" + response.getRequestStatus().ordinal());
      // On failure the collected receipts are dropped and the restore flag is reset.
      this.restoredReceipts.clear();
      this.restoreInProgress = false;
    }
  }

  /**
   * Each returned product is matched against the restored receipts of the same SKU. A receipt with
   * a stored owner is verified under that user, and one without is dropped. In sandbox mode
   * verification answers synchronously and removes the receipt, so the map can already be empty
   * when the final check runs.
   */
  private void matchRestoredReceipts(ProductDataResponse response) {
    for (Product product : response.getProductData().values()) {
      BillingProduct item = toBillingProduct(product);
      // Receipt gets removed from restoredReceipts map so iterate over copy
      Collection<RestoredReceipt> receiptsCopy = new ArrayList<>(this.restoredReceipts.values());
      for (RestoredReceipt receiptData : receiptsCopy) {
        if (item.sku.equals(receiptData.sku)) {
          Receipt receipt = receiptData.receipt;
          // Same preference file onPurchaseResponse writes, mapping receipt ID to the user who
          // bought it.
          SharedPreferences preferences = MRGService.getAppContext().getSharedPreferences("amazon.receipt.preferences", Context.MODE_PRIVATE);
          final String string = preferences.getString(receipt.getReceiptId(), "");
          if (string.length() > 0) {
            final String payload = (String) payloadStorage.getPayload(item.sku).orElse("");
            verifyPurchaseOnServer(item, receiptData.receipt, receiptData.userData, string, payload);
          } else {
            MRGSLog.d("a" + "no user was found for this receipt");
            restoredReceipts.remove(receiptData.receipt.getReceiptId());
          }
        }
      }
    }
    // Covers the case where every receipt was dropped or already answered, since no purchase
    // callback would otherwise end the restore.
    MRGSThreadUtil.runOnUiThread(() -> {
      if (restoreInProgress && restoredReceipts.isEmpty()) {
        restoreInProgress = false;
        notifyRestoreCompleted();
      }
    });
  }

  public final void autoRestoreTransactions(boolean autoRestore) {
    MRGSLog.d("a" + " autoRestoreTransactions is " + (autoRestore ? "enabled" : "disabled"));
    this.autoRestore = autoRestore;
  }

  public final void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback) {
    if (callback != null) {
      callback.onAvailable(this.isBillingAvailable(context));
    }
  }

  /**
   * Availability only means the Amazon PurchasingService class is on the classpath.
   */
  public final boolean isBillingAvailable(Context context) {
    try {
      Class.forName("com.amazon.device.iap.PurchasingService");
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }

  /**
   * Requires products to be loaded first; with an empty cache or a restore already running, the
   * call only logs and no completion callback follows.
   */
  public final void restoreTransaction() {
    MRGSLog.function();
    MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).restoreTransactions();
    if (this.productsBySku.isEmpty()) {
      MRGSLog.d("restoreTransaction called but products list is empty");
    } else if (this.restoreInProgress) {
      MRGSLog.d("restoreTransaction is already running");
    } else {
      this.restoreInProgress = true;
      this.restoredReceipts.clear();
      // Passing true asks Amazon for the full purchase history, not only changes since the last
      // call.
      PurchasingService.getPurchaseUpdates(true);
    }
  }

  /**
   * Returns a new list, so callers can change it without touching the cache.
   */
  public final List<MRGSBillingProduct> getLoadedProducts() {
    MRGSLog.function();
    ArrayList result = new ArrayList();
    for (MRGSBillingProduct item : (Collection<MRGSBillingProduct>) productsBySku.values()) {
      result.add(item);
    }
    return result;
  }

  /**
   * Returns null for a null, empty or uncached SKU.
   */
  public final MRGSBillingProduct getProductInfo(String sku) {
    if (sku != null && sku.length() != 0 && this.productsBySku.containsKey(sku)) {
      return (MRGSBillingProduct) this.productsBySku.get(sku);
    }

    return null;
  }

  public final void buyItem(String sku) {
    MRGSLog.function();
    this.buyItem(sku, null);
  }

  public final void buyItem(String sku, String developerPayload) {
    MRGSLog.function();

    // A null SKU is reported through the normal failure path as error code 3.
    if (sku == null) {
      final MRGSError error = MRGSBillingError.MRGSBillingError(3, "Sku can not be null");
      this.reportPurchaseError(error, null);
    } else {
      this.startPurchase(new MRGSBillingEntities.MRGSBankPurchaseRequest(sku, developerPayload));
    }
  }

  public final void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
    if (request == null) {
      final MRGSError error = MRGSBillingError.MRGSBillingError(3, "MRGSBankPurchaseRequest can not be null");
      this.reportPurchaseError(error, null);
    } else {
      this.startPurchase(request);
    }
  }

  public final void redeemPromoCode(String promoCode) {
  }

  public final void onUserDataResponse(UserDataResponse response) {
    Log.w("AmazonBilling ", "PurchasingListener.onUserDataResponse not implemented");
  }

  /**
   * Checks run in order: the SKU must be cached, an activity present, a current user known, and
   * the payload at most 255 bytes. For example, 200 Cyrillic characters encode to 400 UTF-8 bytes
   * and are rejected. An unknown SKU is reported with a BillingProduct that carries only that SKU.
   */
  private void startPurchase(MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest) {
    MRGSLog.function();
    MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();
    final Activity currentActivity = MRGService.getInstance().getCurrentActivity();
    final MRGSBillingProduct productInfo = this.getProductInfo(purchaseRequest.getProductId());
    if (productInfo == null) {
      this.reportPurchaseError(MRGSBillingError.MRGSBillingError(3, "Invalid SKU: " + purchaseRequest.getProductId()), new BillingProduct(purchaseRequest.getProductId()));
    } else if (currentActivity == null) {
      final MRGSError error = MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null");
      this.reportPurchaseError(error, productInfo);
    } else if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent()) {
      reportPurchaseError(MRGSBillingError.unknownUser(), productInfo);
    } else {
      final String developerPayload = purchaseRequest.getDeveloperPayload().orElse(null);
      if (developerPayload != null && developerPayload.getBytes().length > 255) {
        final MRGSError error = MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)");
        this.reportPurchaseError(error, productInfo);
      } else {
        // The payload is stored per SKU before purchasing, so the purchase response and later
        // restores read it back by SKU.
        payloadStorage.putPayload(purchaseRequest.getProductId(), developerPayload);
        BillingMetrics.logPurchasingEvent();
        RequestId requestId = PurchasingService.purchase(productInfo.getSku());
        // Amazon's request ID links the later purchase response to this product.
        this.purchaseRequests.put(requestId, productInfo);
      }
    }
  }

  /**
   * The type strings matter later: requestSuccess treats anything other than "cons" as
   * non-consumable and tracks it.
   */
  private static BillingProduct toBillingProduct(final Product product) {
    final BillingProduct billingProduct = new BillingProduct();
    billingProduct.sku = product.getSku();
    billingProduct.price = product.getPrice();
    billingProduct.title = product.getTitle();
    final ProductType itemType = product.getProductType();
    String type;
    switch (itemType) {
      case CONSUMABLE:
        type = "cons";
        break;
      case ENTITLED:
        type = "noncons";
        break;
      case SUBSCRIPTION:
        type = "subs";
        break;
      default:
        type = "Unknown";
    }

    billingProduct.type = type;
    billingProduct.description = product.getDescription();
    return billingProduct;
  }

  /**
   * Builds a failed result even without a product, using an empty SKU and the payload stored for
   * that SKU, if any.
   */
  private void reportPurchaseError(final MRGSError error, final MRGSBillingProduct purchaseItem) {
    MRGSLog.function(true);
    final String errorText = error.getErrorText();
    MRGSPayLog.log("requestFail", "Answer from server " + errorText, purchaseItem);
    final String sku = purchaseItem != null ? purchaseItem.getSku() : "";
    final BankTransaction transaction = TransactionFactory.fromProduct(purchaseItem);
    final Optional<String> payload = payloadStorage.getPayload(purchaseItem != null ? purchaseItem.getSku() : null);
    this.postPurchaseFailure(new BankPurchaseResult(sku, purchaseItem, transaction, error, payload.orElse("")));
  }

  private void postPurchaseFailure(final BankPurchaseResult purchaseResult) {
    MRGSThreadUtil.runOnUiThread(() -> notifyFailedPurchase(purchaseResult));
  }

  /**
   * An empty result, such as a pendingPurchaseResult that was never set, notifies no one.
   */
  private void notifyPurchaseResult(final Optional<MRGSBillingEntities.MRGSBankPurchaseResult> optional) {
    if (optional.isPresent()) {
      final MRGSBillingEntities.MRGSBankPurchaseResult result = optional.get();
      MRGSThreadUtil.runOnUiThread(() -> notifySuccessfulPurchase(result));
    }
  }

  private void notifySuccessfulPurchase(MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult) {
    if (delegate.isPresent()) {
      delegate.get().onReceiveSuccessfulPurchase(purchaseResult);
    }

    // A purchase answered during a restore may be the last outstanding receipt, so completion is
    // checked after each one.
    if (restoreInProgress) {
      // Restore process is running
      if (restoredReceipts.isEmpty()) {
        restoreInProgress = false;
        notifyRestoreCompleted();
      }
    }
  }

  private void notifyFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult) {
    if (delegate.isPresent()) {
      delegate.get().onReceiveFailedPurchase(purchaseResult);
    }

    // Failures count toward restore completion in the same way successes do.
    if (restoreInProgress) {
      // Restore purchase process is running
      if (restoredReceipts.isEmpty()) {
        restoreInProgress = false;
        notifyRestoreCompleted();
      }
    }

  }

  private void notifyRestoreCompleted() {
    MRGSThreadUtil.runOnUiThread(() -> {
      if (delegate.isPresent()) {
        delegate.get().onTransactionsRestoreCompleted();
      }
    });
  }

  /**
   * Opens Amazon's subscriptions page through a VIEW intent; activity must be non-null.
   */
  public final void openSubscriptionManager(Activity activity) {
    final Intent manageSubscriptionIntent = new Intent("android.intent.action.VIEW");
    manageSubscriptionIntent.setData(Uri.parse("https://www.amazon.com/yourmembershipsandsubscriptions"));
    activity.startActivity(manageSubscriptionIntent);
  }

  /**
   * Skips receipts already awaiting an answer. The receipt ID travels as POST transactionId, which
   * requestSuccess and requestFail read back to find the receipt. In sandbox mode no request is
   * sent, and requestSuccess runs synchronously in this same call.
   */
  private void verifyPurchaseOnServer(final BillingProduct billingProduct, final Receipt receipt, final UserData userData, final String userId, final String developerPayload) {
    if (!this.verifiedReceiptIds.contains(receipt.getReceiptId())) {
      MRGSPayLog.log("AmazonBilling ", "verify purchase on server");
      final MRGSMap product = new MRGSMap();
      product.put("localizedDescription", billingProduct.description);
      product.put("localizedTitle", billingProduct.title);
      product.put("price", billingProduct.price);
      product.put("productIdentifier", billingProduct.sku);
      product.put("type", billingProduct.type);
      final MRGSMap billingParams = new MRGSMap();
      final MRGSMap get = new MRGSMap();
      get.put("action", "BankCheckReceipt");
      get.put("sq", billingProduct.sku);
      billingParams.put("GET", get);
      final MRGSMap post = new MRGSMap();
      post.put("transactionIdentifier", billingProduct.sku);
      post.put("transactionId", receipt.getReceiptId());
      post.put("transactionUser", userData.getUserId());
      post.put("product", product);
      post.put("platform", "Android");
      post.put("billing", "amazon");
      post.put("userId", userId);
      post.put("sandbox", sandboxMode);
      post.put("developerPayload", developerPayload);
      billingParams.put("POST", post);
      final MRGSMap sendingParamsMap = new MRGSMap();
      sendingParamsMap.put("SEND_NOW", true);
      sendingParamsMap.put("SECURE", true);
      billingParams.put("SENDING_PARAMS", sendingParamsMap);
      MRGSLog.vp("billing params2Send = " + billingParams);
      this.verifiedReceiptIds.add(receipt.getReceiptId());
      if (sandboxMode) {
        requestSuccess("[SANDBOX_MODE] Everything is OK", billingProduct.sku, billingParams);
      } else {
        MRGSTransferManager.addToSendingBuffer(billingParams);
      }
    }
  }

  /**
   * Fulfills the receipt with Amazon, drops its stored owner and pending marks, and reports the
   * result. A restored receipt gets a result built from that receipt, while a fresh purchase uses
   * pendingPurchaseResult.
   */
  @Override
  public void requestSuccess(final String answer, final String skuId, final MRGSMap params) {
    MRGSPayLog.log("AmazonBilling ", "request success for item: " + skuId);
    MRGSPayLog.instance().clear();
    final Object receiptId = params.getFromPath("POST", "transactionId");
    String transactionId = null;
    if (receiptId != null) {
      transactionId = receiptId.toString();
    }

    if (transactionId != null) {
      PurchasingService.notifyFulfillment(transactionId, FulfillmentResult.FULFILLED);
      SharedPreferences.Editor editor = MRGSSharedPreferences.newInstance("amazon.receipt.preferences").edit();
      editor.remove(transactionId);
      editor.apply();
      verifiedReceiptIds.remove(transactionId);
      final RestoredReceipt restored = (RestoredReceipt) restoredReceipts.remove(transactionId);
      BillingProduct productInfo = (BillingProduct) getProductInfo(skuId);
      if (productInfo != null) {
        // Consumables are not tracked, so buying them again always goes through verification.
        if (!productInfo.getType().equals("cons")) {
          receiptTracker.add(productInfo.transactionId, MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
        }
      }
      notifyPurchaseResult(restored == null ? pendingPurchaseResult : Optional.of(new BankPurchaseResult(skuId, productInfo, BankTransaction.fromReceipt(restored.receipt), payloadStorage.getPayload(skuId).orElse(""))));
    } else {
      // Without a receipt ID no single entry can be removed, so every pending mark is cleared.
      verifiedReceiptIds.clear();
      final MRGSError error = MRGSBillingError.MRGSBillingError(3, "Unknown receiptId");
      reportPurchaseError(error, getProductInfo(skuId));
    }
  }

  /**
   * Removes the receipt from the running restore. A message starting with "[SrvAns]" that names a
   * receipt drops the owner record and that receipt's pending mark. Any other failure clears all
   * pending marks but keeps owner records, so a later restore can submit those receipts again.
   */
  @Override
  public void requestFail(int errorCode, final String message, final String skuId, final MRGSMap params) {
    MRGSPayLog.log("AmazonBilling ", "request fail for item: " + skuId);
    String transactionId = null;
    final Object object;
    if (params != null) {
      object = params.getFromPath("POST", "transactionId");
    } else {
      object = null;
    }
    if (object != null) {
      transactionId = object.toString();
      restoredReceipts.remove(transactionId);
    }
    if (message.startsWith("[SrvAns]") && transactionId != null) {
      SharedPreferences.Editor editor = MRGSSharedPreferences.newInstance("amazon.receipt.preferences").edit();
      editor.remove(transactionId);
      editor.apply();
      verifiedReceiptIds.remove(transactionId);
    } else {
      verifiedReceiptIds.clear();
    }
    MRGSPayLog.instance().sendToServer(message);
    BillingProduct productInfo = (BillingProduct) getProductInfo(skuId);
    if (productInfo != null) {
      // May set a null transaction ID on the cached product when params carry none.
      productInfo.transactionId = transactionId;
    }
    reportPurchaseError(MRGSBillingError.MRGSBillingError(errorCode, message), productInfo);
  }
}
