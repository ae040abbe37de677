/*
 * Replaces the user's current Google Play subscription with another one. On a background thread it
 * queries subscription purchases, finds the one whose SKUs include the old product's SKU, and
 * stores the new product's payload. It then launches a billing flow that swaps the old purchase
 * token for the new SKU with immediate time proration. A failed query or a missing old purchase is
 * reported against oldProduct, and a failed launch against newProduct. It reads GoogleBilling's
 * billingClient and payloadStorage directly, so both must be set up before run is called.
 */
package games.my.mrgs.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.MRGSCollections;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

final class SubscriptionUpdateTask implements Runnable {

  final GoogleBillingProduct oldProduct;
  final GoogleBillingProduct newProduct;
  final Activity activity;
  final GoogleBilling billing;

  SubscriptionUpdateTask(GoogleBilling billing, final GoogleBillingProduct oldProduct,
                         final GoogleBillingProduct newProduct, final Activity activity) {
    this.billing = billing;
    this.oldProduct = oldProduct;
    this.newProduct = newProduct;
    this.activity = activity;
  }

  public void run() {
    MRGSThreadUtil.invokeInBackground(() ->
        billing.billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (result, purchases) -> {
          if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            final MRGSError e = MRGSBillingError.GoogleBillingError(result.getResponseCode(), String.format("queryPurchases with error: %s", result));
            billing.notifyFailedPurchase(e, oldProduct);
            return;
          }

          // The old purchase is the one whose SKU list contains the old SKU; if none matches,
          // nothing is launched.
          final Optional<Purchase> oldPurchase = MRGSCollections.find(purchases, oldProduct.sku, (purchase, sku) -> purchase.getSkus().contains(sku));
          if (!oldPurchase.isPresent()) {
            final MRGSError e = MRGSBillingError.MRGSBillingError(3,
                "queryPurchases cannot return purchase token for old subscription");
            billing.notifyFailedPurchase(e, oldProduct);
            return;
          }

          final Purchase purchase = oldPurchase.get();
          // Stored under the new SKU before launching, so purchase handling can find the payload
          // by that SKU.
          billing.payloadStorage.putPayload(newProduct.getSku(), newProduct.developerPayload);
          billing.executeServiceRequest(() -> {
            final BillingFlowParams.SubscriptionUpdateParams updateParams =
                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldSkuPurchaseToken(purchase.getPurchaseToken())
                    .setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION)
                    .build();
            final BillingFlowParams billingFlowParams =
                BillingFlowParams.newBuilder()
                    .setSkuDetails(newProduct.getSkuDetails())
                    .setSubscriptionUpdateParams(updateParams)
                    .build();

            final BillingResult flowResult = billing.billingClient.launchBillingFlow(activity, billingFlowParams);
            // Only a non-OK launch is reported here; an OK launch produces no callback from this
            // task.
            if (flowResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
              final MRGSError flowError = MRGSBillingError.GoogleBillingError(flowResult.getResponseCode(), String.format("launchBillingFlow with error: %s", flowResult));
              billing.notifyFailedPurchase(flowError, newProduct);
            }
          });
        })
    );
  }
}
