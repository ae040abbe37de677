/*
 * Reads a purchase validation reply held as a JSONObject through computed properties, and each
 * property re-reads the JSON on every access. Most properties look for a key at the top level
 * first, then for the same key inside a nested "response" object, and return 0, false or an empty
 * string when neither has it. The secondary constructor wraps a PurchaseRecord's JSON and marks
 * the result as cached.
 */
package games.my.mrgs.billing.internal

import org.json.JSONObject

internal class ValidationResultV2(
    val originalJson: JSONObject,
    val isCache: Boolean = false
) {
    /**
     * Fails as soon as either error key is present, whatever its value, including null or empty.
     */
    val isSuccessful: Boolean
        get() = originalJson.let {
            if (it.has("error") || it.has("errorText")) {
                return@let false
            }
            return@let true
        }

    @Suppress("MemberVisibilityCanBePrivate")
    val message: String
        get() = originalJson.let {
            // When both keys exist, "error" wins over "errorText".
            if (it.has("error")) {
                it.optString("error")
            } else if (it.has("errorText")) {
                it.optString("errorText")
            } else {
                ""
            }
        }

    val expiryTime: Long
        get() = originalJson.let {
            // A top-level expiresDate wins even when it holds 0. Otherwise response.expiresDate is
            // read, and the result is 0 when either lookup finds nothing.
            if (it.has("expiresDate")) {
                return@let it.optLong("expiresDate")
            } else {
                val response = it.optJSONObject("response")
                return@let if (response != null) {
                    response.optLong("expiresDate")
                } else {
                    0
                }
            }
        }

    /**
     * Keeps only the entries of response.products that are JSON objects and skips null or
     * non-object items. The list is empty when response or products is missing. The return exits
     * the getter itself, not just the let block.
     */
    private val products: List<JSONObject>
        get() = originalJson.let {
            val response = it.optJSONObject("response")
            if (response != null) {
                val array = response.optJSONArray("products")
                if (array != null) {
                    val list = mutableListOf<JSONObject>()
                    for (j in 0 until array.length()) {
                        val product = array.optJSONObject(j)
                        if (product != null) {
                            list.add(product)
                        }
                    }
                    return list
                }
            }
            return emptyList()
        }

    val productIds: List<String>
        get() = originalJson.let {
            // A top-level "sq" key yields a one-item list and bypasses products entirely.
            if (it.has("sq")) {
                val sq = it.optString("sq", "")
                return listOf(sq)
            }

            // Products without a productId still add an entry here, so the list stays the same
            // length as products.
            return products.map { it.optString("productId") }
        }

    val productId: String
        get() = originalJson.let {
            if (it.has("sq")) {
                return@let it.optString("sq", "")
            }

            // Falls back to the first product's id, or to an empty string when there are no
            // products.
            return productIds.firstOrNull() ?: ""
        }

    val usd: Double
        get() = originalJson.let {
            if (it.has("paymentAmount")) {
                return@let it.optDouble("paymentAmount", 0.0)
            }

            // Sums paymentAmount over all products, treating a missing amount as 0.0. For example,
            // 0.99 and 4.99 give about 5.98.
            var result = 0.0
            products.forEach { product ->
                result += product.optDouble("paymentAmount", 0.0)
            }
            return result
        }

    val isSandbox: Boolean
        get() = originalJson.let {
            // At the top level the flag is read as an int and only 1 counts as sandbox. Inside
            // response it is read with optBoolean instead.
            if (it.has("isTestPurchase")) {
                return@let it.optInt("isTestPurchase", 0) == 1
            }

            val response = it.optJSONObject("response")

            if (response != null) {
                return@let response.optBoolean("isTestPurchase")
            }

            return false
        }

    /**
     * Uses the same top-level-then-response lookup and defaults to false.
     */
    val isIntroductoryPeriod: Boolean
        get() = originalJson.let { obj ->
            if (obj.has("isInIntroOfferPeriod")) {
                return@let obj.optBoolean("isInIntroOfferPeriod")
            } else {
                val response = obj.optJSONObject("response")
                return if (response != null) {
                    response.optBoolean("isInIntroOfferPeriod")
                } else {
                    false
                }
            }
        }

    /**
     * Follows the same lookup order as isIntroductoryPeriod.
     */
    val isTrialPeriod: Boolean
        get() = originalJson.let { obj ->
            if (obj.has("isTrialPeriod")) {
                return@let obj.optBoolean("isTrialPeriod")
            } else {
                val response = obj.optJSONObject("response")
                return if (response != null) {
                    response.optBoolean("isTrialPeriod")
                } else {
                    false
                }
            }
        }

    val transactionId: String
        get() = originalJson.let {
            // A top-level transactionId wins. The response value comes next, and an empty string
            // is returned when both are absent.
            if (it.has("transactionId")) {
                return@let it.optString("transactionId", "")
            } else {
                val response = it.optJSONObject("response")

                return if (response != null) {
                    response.optString("transactionId", "")
                } else {
                    ""
                }
            }
        }

    val developerPayload: String?
        get() = originalJson.let {
            // Read only from response, so it is null when response is absent and is never taken
            // from the top level.
            originalJson.optJSONObject("response")?.optString("developerPayload")
        }

    /**
     * Rebuilds a result from a stored PurchaseRecord via toJson and sets isCache to true.
     */
    constructor(record: PurchaseRecord) : this(record.toJson(), true)

    override fun toString(): String {
        return "ValidationResult(originalJson=$originalJson, isCache=$isCache)"
    }

}
