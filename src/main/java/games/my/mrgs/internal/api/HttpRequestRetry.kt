/*
 * Configuration holds a retry policy made of a retry limit, a predicate for responses, a predicate
 * for thrown exceptions and a delay function. Its init block installs the defaults through the
 * same public setters callers use: retry on 5xx responses, retry on exceptions that are neither
 * timeouts nor cancellations, and exponential backoff. Calling a setter afterwards replaces only
 * the rule it sets.
 */
package games.my.mrgs.internal.api

import games.my.mrgs.internal.utils.isTimeoutException
import java.util.concurrent.CancellationException
import kotlin.math.pow

public class HttpRequestRetry {
    public class ShouldRetryContext(
        public val retryCount: Int,
    )

    public class DelayContext(
        public val request: HttpRequest,
        public val response: HttpResponse?,
        public val cause: Throwable?,
    )

    public class Configuration {
        public var maxRetries: Int = 3

        /**
         * These lateinit fields are always set in the init block, so they are initialized once
         * construction finishes.
         */
        internal lateinit var shouldRetry: ShouldRetryContext.(
            HttpRequest,
            HttpResponse,
        ) -> Boolean
        internal lateinit var shouldRetryOnException: ShouldRetryContext.(
            HttpRequest,
            Throwable,
        ) -> Boolean
        internal lateinit var delayMillis: DelayContext.(attempt: Int) -> Long

        init {
            retryOnServerErrors()
            retryOnException()
            exponentialDelay()
        }

        /**
         * Both predicates are cleared along with the limit, so no rule can still request a retry.
         */
        public fun noRetry() {
            maxRetries = 0
            shouldRetry = { _, _ -> false }
            shouldRetryOnException = { _, _ -> false }
        }

        public fun retryIf(block: ShouldRetryContext.(HttpRequest, HttpResponse) -> Boolean) {
            shouldRetry = block
        }

        public fun retryOnServerErrors() {
            retryIf { _, response -> response.code() in 500..599 }
        }

        public fun retryOnException(retryOnTimeout: Boolean = false) {
            // Timeouts are retried only if retryOnTimeout is true; any other exception is retried
            // unless it is a CancellationException.
            retryOnExceptionIf { _, cause ->
                if (cause.isTimeoutException()) retryOnTimeout else cause !is CancellationException
            }
        }

        public fun retryOnExceptionIf(block: ShouldRetryContext.(HttpRequest, Throwable) -> Boolean) {
            shouldRetryOnException = block
        }

        public fun delayMillis(block: DelayContext.(retry: Int) -> Long) {
            delayMillis = block
        }

        public fun exponentialDelay(base: Double = 2.0, maxDelayMs: Long = 30_000) {
            // check throws IllegalStateException when base or maxDelayMs is zero or negative.
            check(base > 0)
            check(maxDelayMs > 0)
            // With base 2.0 and retryCount 3 this gives 8 × 1000 = 8000 ms, while retryCount 5
            // gives 32000, capped to 30000. The fraction is dropped before multiplying, so base
            // 1.5 and retryCount 1 gives 1000 ms.
            delayMillis { retryCount -> minOf(base.pow(retryCount).toLong() * 1000L, maxDelayMs) }
        }
    }
}
