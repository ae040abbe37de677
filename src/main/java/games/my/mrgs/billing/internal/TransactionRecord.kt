/*
 * Stores one billing transaction as an ID, a user ID and a time, and converts it to and from JSON
 * under three fixed keys. Two records are equal when their ID and user ID match; equals and
 * hashCode both ignore the time.
 */
package games.my.mrgs.billing.internal

import games.my.mrgs.MRGS
import org.json.JSONException
import org.json.JSONObject

private const val J_TRANSACTION_ID: String = "transaction"
private const val J_USER_ID: String = "userId"
private const val J_TRANSACTION_TIME: String = "transactionTime"

internal class TransactionRecord {

    val transactionId: String
    val userId: String
    val transactionTime: Long

    /**
     * When no time is passed, it defaults to MRGS.timeUnix() at construction, and Java callers
     * also get the two-argument overload.
     */
    @JvmOverloads
    constructor(transactionId: String, userId: String, transactionTime: Long = MRGS.timeUnix()) {
        this.transactionId = transactionId
        this.userId = userId
        this.transactionTime = transactionTime
    }

    constructor(jsonObject: JSONObject) {
        // Missing keys yield empty strings and a time of 0 rather than an exception.
        transactionId = jsonObject.optString(J_TRANSACTION_ID, "")
        userId = jsonObject.optString(J_USER_ID, "")
        transactionTime = jsonObject.optLong(J_TRANSACTION_TIME)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as TransactionRecord
        return transactionId == other.transactionId && userId == other.userId
    }

    override fun hashCode(): Int {
        var hash = transactionId.hashCode()
        hash = 31 * hash + userId.hashCode()
        return hash
    }

    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject().apply {
        put(J_TRANSACTION_ID, transactionId)
        put(J_USER_ID, userId)
        put(J_TRANSACTION_TIME, transactionTime)
    }
}
