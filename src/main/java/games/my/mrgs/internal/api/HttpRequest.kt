/*
 * Immutable HTTP request built through its Builder. build reads the builder's fields at that
 * moment, so later builder calls don't affect a built request. The method defaults to GET: get
 * clears any body, and post sets both the method and the body, so whichever of the two is called
 * last decides. Body keeps raw bytes with an optional media type, and the string form encodes as
 * UTF-8.
 */
package games.my.mrgs.internal.api

public class HttpRequest private constructor(builder: Builder) {
    /**
     * build fails with IllegalArgumentException when url was never set; url is the only field
     * checked.
     */
    public val url: String = requireNotNull(builder.url) { "HttpRequest needs a url" }
    public val method: String = builder.method
    public val body: Body? = builder.body
    public val retry: HttpRequestRetry.Configuration? = builder.retry
    public val timeout: HttpTimeout? = builder.timeout

    public class Body private constructor(public val contentType: MediaType?, public val bytes: ByteArray) {
        public companion object {
            @JvmStatic
            public fun create(contentType: MediaType?, content: ByteArray): Body = Body(contentType, content)

            @JvmStatic
            public fun create(contentType: MediaType?, content: String): Body =
                Body(contentType, content.toByteArray(Charsets.UTF_8))
        }
    }

    public class Builder {
        internal var url: String? = null
        internal var method: String = "GET"
        internal var body: Body? = null
        internal var retry: HttpRequestRetry.Configuration? = null
        internal var timeout: HttpTimeout? = null

        public fun url(url: String): Builder = apply { this.url = url }

        public fun get(): Builder = apply {
            method = "GET"
            body = null
        }

        public fun post(body: Body): Builder = apply {
            method = "POST"
            this.body = body
        }

        /**
         * Without a retry configuration the request is tried once.
         */
        public fun retryConfiguration(configuration: HttpRequestRetry.Configuration): Builder =
            apply { retry = configuration }

        public fun timeoutConfiguration(timeout: HttpTimeout): Builder = apply { this.timeout = timeout }

        public fun build(): HttpRequest = HttpRequest(this)
    }
}
