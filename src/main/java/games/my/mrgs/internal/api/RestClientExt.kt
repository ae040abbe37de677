/*
 * These functions turn the callback-based RestClient call into suspend functions and offer a
 * lambda form for building requests.
 */
package games.my.mrgs.internal.api

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

public fun HttpRequest(block: HttpRequest.Builder.() -> Unit): HttpRequest =
    HttpRequest.Builder().apply(block).build()

/**
 * The coroutine suspends until enqueue reports back, then resumes with the response or throws the
 * IOException from onFailure.
 */
public suspend fun RestClient.request(request: HttpRequest): HttpResponse = suspendCoroutine { continuation ->
    newCall(request).enqueue(object : Callback {
        override fun onResponse(call: Call, response: HttpResponse) {
            continuation.resume(response)
        }

        override fun onFailure(call: Call, e: IOException) {
            continuation.resumeWithException(e)
        }
    })
}

public suspend fun RestClient.request(block: HttpRequest.Builder.() -> Unit): HttpResponse =
    request(HttpRequest(block))
