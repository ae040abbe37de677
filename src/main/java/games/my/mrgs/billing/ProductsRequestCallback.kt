/*
 * Receives the outcome of one product-details query and reports it back through OneStoreBilling.
 * On success every returned product is cached, and the requested ids the store did not return are
 * listed as not found. On failure the error is wrapped in a products response.
 */
package games.my.mrgs.billing

import games.my.mrgs.MRGSError
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest
import games.my.mrgs.billing.internal.Collector
import games.my.mrgs.billing.internal.OneStoreProduct
import games.my.mrgs.utils.MRGSPair
import java.util.HashSet
import java.util.LinkedList

class ProductsRequestCallback internal constructor(
    private val billing: OneStoreBilling,
    private val request: MRGSBankProductsRequest
) : Collector.ResultCallback<Any> {
    override fun onSuccess(res: Any) {
        res as List<OneStoreProduct>
        val notFoundProducts = LinkedList<Any>()
        val returnedSkus = HashSet<Any>()
        for (product in res) {
            OneStoreBilling.cacheProduct(billing, product)
            returnedSkus.add(product.sku)
        }
        // For example, a request for A, B and C answered with A and C lists B as not found.
        val iterator: Iterator<MRGSPair<*, *>> = request.items.iterator()
        while (iterator.hasNext()) {
            val pair: MRGSPair<*, *> = iterator.next()
            if (!returnedSkus.contains(pair.first)) {
                notFoundProducts.add(pair.first)
            }
        }
        val response = BankProductsResponse.newInstance(res, notFoundProducts)
        OneStoreBilling.sendProductsResponse(billing, response)
    }

    override fun onFailed(error: MRGSError) {
        OneStoreBilling.sendProductsError(billing, BankProductsResponse.newInstance(error))
    }
}
