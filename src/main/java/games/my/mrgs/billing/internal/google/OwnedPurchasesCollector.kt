/*
 * Gathers owned purchases for several product types by querying the billing client one type at a
 * time. collect(callback) stores the callback and starts the chain. Each response adds its
 * purchases to the shared list when OK, or is logged otherwise, and then the next type is polled.
 * Once the queue is empty, the callback receives everything gathered, so a failed type is skipped
 * instead of ending the run.
 */
package games.my.mrgs.billing.internal.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import games.my.mrgs.MRGSLog
import games.my.mrgs.utils.optional.Consumer
import kotlin.jvm.JvmStatic
import java.util.ArrayList
import java.util.LinkedList

internal class OwnedPurchasesCollector private constructor(
    private val client: BillingClient,
    productTypes: List<String>
) {
    /**
     * This is a copy, so polling it does not change the caller's list.
     */
    private val productTypes = LinkedList(productTypes)
    private val purchases = ArrayList<Purchase>()
    private var callback: Consumer<List<Purchase>>? = null

    // Queries the product types one after another, then hands all collected purchases to the callback.
    private fun collect() {
        val productType: String? = productTypes.poll()
        if (productType != null) {
            client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(productType).build(),
                ::onQueryPurchasesResponse
            )
        } else {
            // With an empty type list, this runs at once and passes an empty list.
            callback?.accept(purchases)
        }
    }

    private fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            this.purchases.addAll(purchases)
        } else {
            MRGSLog.d("MRGSBillingCollector restoreTransaction, failed cause: $result")
        }
        collect()
    }

    fun collect(callback: Consumer<List<Purchase>>) {
        this.callback = callback
        collect()
    }

    companion object {
        @JvmStatic
        fun newInstance(client: BillingClient, productTypes: List<String>) =
            OwnedPurchasesCollector(client, productTypes)
    }
}
