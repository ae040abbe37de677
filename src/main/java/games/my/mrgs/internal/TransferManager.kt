/*
 * Holds the one RestClient shared by the SDK's requests. requestAsync queues a request on it and
 * returns at once, and the result goes to the callback.
 */
package games.my.mrgs.internal

import games.my.mrgs.internal.api.Callback
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.RestClient

/**
 * The SDK's one HTTP client.
 */
object TransferManager {
    private val client = RestClient()

    @JvmStatic
    fun getClient(): RestClient = client

    @JvmStatic
    fun requestAsync(request: HttpRequest, callback: Callback) {
        client.newCall(request).enqueue(callback)
    }
}
