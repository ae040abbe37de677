/*
 * Runs HTTP requests over HttpURLConnection: newCall wraps a request in a Call, whose execute
 * loops over tries and retries as the request's HttpRequestRetry decides, sleeping its delay
 * between tries. Each try is one attempt, run on the caller's thread or, when a request deadline
 * is set, on the client's cached pool and waited on. enqueue runs execute on that same pool and
 * hands the result to a Callback. A Call's cancelled flag and running future are shared between
 * the caller and pool threads; cancel sets the flag and interrupts the deadline future, and
 * execute checks the flag after every try.
 */
package games.my.mrgs.internal.api

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Gets a Call's outcome: a response for any HTTP status, or an IOException when no response came.
 */
public interface Callback {
    public fun onResponse(call: Call, response: HttpResponse)

    public fun onFailure(call: Call, e: IOException)
}

/**
 * An HTTP client over HttpURLConnection. 4xx and 5xx answers are responses; only transport errors
 * are failures. Timeouts a request leaves unset use the client's defaults.
 */
public class RestClient(
    private val connectTimeoutMillis: Long = 15_000,
    private val readTimeoutMillis: Long = 30_000,
) {
    /**
     * Cached pool shared by enqueue and by deadline-bounded tries; threads are made on demand, so
     * a deadline try from an enqueued call occupies a second thread.
     */
    internal val executor: ExecutorService = Executors.newCachedThreadPool()

    public fun newCall(request: HttpRequest): Call = Call(this, request)

    /**
     * One try with no retry and no deadline: opens the connection, sets timeouts, writes the body
     * if any, reads the whole answer, and disconnects however it ends.
     */
    internal fun attempt(request: HttpRequest): HttpResponse {
        val connection = URL(request.url).openConnection() as HttpURLConnection
        try {
            val timeout = request.timeout
            // A request timeout of null or 0 falls back to the client default; e.g. a request
            // readTimeoutMillis of 0 gives 30000.
            connection.connectTimeout = millis(timeout?.connectTimeoutMillis, connectTimeoutMillis)
            connection.readTimeout = millis(timeout?.readTimeoutMillis, readTimeoutMillis)
            connection.requestMethod = request.method
            // doOutput and the fixed length must be set before the output stream is opened;
            // fixed-length mode declares the body's exact size.
            request.body?.let { body ->
                connection.doOutput = true
                body.contentType?.let { connection.setRequestProperty("Content-Type", it.toString()) }
                connection.setFixedLengthStreamingMode(body.bytes.size)
                connection.outputStream.use { it.write(body.bytes) }
            }
            val code = connection.responseCode
            // From 400 up, inputStream throws, so the error stream is read instead; it can be
            // null, which gives an empty body.
            val stream: InputStream? = if (code >= 400) connection.errorStream else connection.inputStream
            val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
            return HttpResponse(code, bytes)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The connection takes int milliseconds, so larger values are clamped; e.g. 3_000_000_000
     * becomes 2147483647.
     */
    private fun millis(value: Long?, default: Long): Int =
        minOf(if (value == null || value == 0L) default else value, Int.MAX_VALUE.toLong()).toInt()
}

public class Call internal constructor(private val client: RestClient, public val request: HttpRequest) {
    @Volatile
    private var cancelled = false

    @Volatile
    private var running: Future<*>? = null

    /**
     * A try without a deadline is not interrupted; it runs to its end, and execute then throws
     * because the flag is set.
     */
    public fun cancel() {
        cancelled = true
        running?.cancel(true)
    }

    /**
     * Runs the request with its retries on the client's threads; the callback is called exactly
     * once.
     */
    public fun enqueue(callback: Callback) {
        // Only IOException is routed to onFailure.
        client.executor.execute {
            try {
                callback.onResponse(this, execute())
            } catch (e: IOException) {
                callback.onFailure(this, e)
            }
        }
    }

    @Throws(IOException::class)
    public fun execute(): HttpResponse {
        val config = request.retry
        // Counts retries already made; with maxRetries 2 there are at most three tries.
        var retries = 0
        while (true) {
            var response: HttpResponse? = null
            var error: Throwable? = null
            try {
                // Any Throwable is kept so the retry policy can judge it.
                response = attemptWithDeadline()
            } catch (e: Throwable) {
                error = e
            }
            // Checked after every try, so a cancelled call fails with an IOException wrapping
            // CancellationException even when a response came.
            if (cancelled) throw IOException("Canceled", CancellationException())
            val context = HttpRequestRetry.ShouldRetryContext(retries)
            // Without a retry config, or once maxRetries is reached, the try's result stands; a
            // response is judged by shouldRetry, an error by shouldRetryOnException.
            val again = config != null && retries < config.maxRetries && if (response != null) {
                config.shouldRetry(context, request, response)
            } else {
                config.shouldRetryOnException(context, request, error!!)
            }
            if (!again) {
                // A non-IOException error is wrapped, so callers of execute see IOException.
                return response ?: throw (error as? IOException ?: IOException(error))
            }
            // Incremented before the delay, so the first delay is asked for with 1.
            retries++
            Thread.sleep(config!!.delayMillis(HttpRequestRetry.DelayContext(request, response, error), retries))
        }
    }

    /**
     * One try. The request timeout, when set, bounds the whole try and fails it with a
     * SocketTimeoutException.
     */
    private fun attemptWithDeadline(): HttpResponse {
        // A missing, zero or negative request timeout means no deadline, and the try runs on the
        // calling thread.
        val deadline = request.timeout?.requestTimeoutMillis ?: 0L
        if (deadline <= 0L) return client.attempt(request)
        val future = client.executor.submit<HttpResponse> { client.attempt(request) }
        // Kept so cancel can interrupt this try.
        running = future
        try {
            return future.get(deadline, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            // The abandoned try is interrupted; SocketTimeoutException makes the failure
            // recognisable to isTimeoutException.
            future.cancel(true)
            throw SocketTimeoutException("Request timeout has expired [url=${request.url}, timeout=$deadline ms]")
        } catch (e: ExecutionException) {
            // Unwraps the pool's wrapper so the retry policy and caller see the try's own
            // exception, e.g. an IOException from the connection.
            throw e.cause ?: e
        }
    }
}
