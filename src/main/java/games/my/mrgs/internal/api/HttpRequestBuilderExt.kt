/*
 * Extension helpers let callers configure an HttpRequest.Builder with lambdas. Retry and timeout
 * blocks are applied to fresh configuration objects, and strings, byte arrays and JSON values are
 * wrapped into request bodies passed to the builder's post. Every helper returns the
 * HttpRequest.Builder from the underlying builder call.
 */
package games.my.mrgs.internal.api

import org.json.JSONArray
import org.json.JSONObject

/**
 * A fresh Configuration already holds its default retry rules from its init block, so the block
 * only overrides what it sets.
 */
public fun HttpRequest.Builder.retry(block: HttpRequestRetry.Configuration.() -> Unit): HttpRequest.Builder =
    retryConfiguration(
        HttpRequestRetry.Configuration().apply(block),
    )

/**
 * The timeout is built straight after the block runs, so any setter rejecting a non-positive value
 * throws here.
 */
public fun HttpRequest.Builder.timeout(block: HttpTimeout.Configuration.() -> Unit): HttpRequest.Builder =
    timeoutConfiguration(
        HttpTimeout.Configuration().apply(block).build(),
    )

public fun HttpRequest.Builder.post(mediaType: MediaType? = null, content: ByteArray): HttpRequest.Builder =
    post(HttpRequest.Body.create(mediaType, content))

public fun HttpRequest.Builder.post(mediaType: MediaType? = null, content: String): HttpRequest.Builder =
    post(HttpRequest.Body.create(mediaType, content))

/**
 * The block runs exactly once, before the body is created; being inline, it may use a non-local
 * return.
 */
public inline fun HttpRequest.Builder.postString(
    mediaType: MediaType? = null,
    block: () -> String,
): HttpRequest.Builder = post(HttpRequest.Body.create(mediaType, block()))

/**
 * The JSON is serialized with toString, which gives the compact form without indentation.
 */
public fun HttpRequest.Builder.post(mediaType: MediaType? = null, content: JSONObject): HttpRequest.Builder =
    post(HttpRequest.Body.create(mediaType, content.toString()))

public inline fun HttpRequest.Builder.postJsonObject(
    mediaType: MediaType? = null,
    block: JSONObject.() -> Unit,
): HttpRequest.Builder {
    // The block fills a new empty object, so nothing carries over from earlier calls.
    val content = JSONObject().apply(block)
    return post(HttpRequest.Body.create(mediaType, content.toString()))
}

public fun HttpRequest.Builder.post(mediaType: MediaType? = null, content: JSONArray): HttpRequest.Builder =
    post(HttpRequest.Body.create(mediaType, content.toString()))

public inline fun HttpRequest.Builder.postJsonArray(
    mediaType: MediaType? = null,
    block: JSONArray.() -> Unit,
): HttpRequest.Builder {
    val content = JSONArray().apply(block)
    return post(HttpRequest.Body.create(mediaType, content.toString()))
}
