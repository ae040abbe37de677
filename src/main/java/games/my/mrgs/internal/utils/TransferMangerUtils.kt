/*
 * Wraps TransferManager's asynchronous Callback API as a suspend function: the coroutine waits
 * until a callback fires, then resumes with the HttpResponse or throws the IOException.
 */
package games.my.mrgs.internal.utils

import games.my.mrgs.internal.TransferManager
import games.my.mrgs.internal.api.Call
import games.my.mrgs.internal.api.Callback
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.HttpResponse

import java.io.IOException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

@Throws(IOException::class)
internal suspend fun makeHttpRequest(request: HttpRequest): HttpResponse {
    return suspendCoroutine { continuation ->
        TransferManager.requestAsync(
            request,
            object : Callback {
                override fun onResponse(call: Call, response: HttpResponse) {
                    continuation.resume(response)
                }

                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(e)
                }
            },
        )
    }
}
