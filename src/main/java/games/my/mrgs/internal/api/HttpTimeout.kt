/*
 * The timeout class holds three fixed timeout values in milliseconds. Its constructor is private,
 * so instances come only from Configuration.build. The Configuration setters accept only positive
 * values, but values given through its own constructor, including the default 0, are not checked.
 */
package games.my.mrgs.internal.api

public class HttpTimeout private constructor(
    public val requestTimeoutMillis: Long,
    public val connectTimeoutMillis: Long,
    public val readTimeoutMillis: Long,
) {
    public class Configuration(
        private var _requestTimeoutMillis: Long = 0,
        private var _connectTimeoutMillis: Long = 0,
        private var _readTimeoutMillis: Long = 0,
    ) {
        public var requestTimeout: Long
            get() = _requestTimeoutMillis
            set(value) {
                // require throws IllegalArgumentException for zero or negative values, and the
                // stored value stays unchanged.
                require(value > 0) { "Only positive timeout value is allowed" }
                _requestTimeoutMillis = value
            }

        public var connectTimeout: Long
            get() = _connectTimeoutMillis
            set(value) {
                require(value > 0) { "Only positive timeout value is allowed" }
                _connectTimeoutMillis = value
            }

        public var readTimeout: Long
            get() = _readTimeoutMillis
            set(value) {
                require(value > 0) { "Only positive timeout value is allowed" }
                _readTimeoutMillis = value
            }

        /**
         * Values are copied as they stand, so a timeout never set stays at its constructor value.
         */
        public fun build(): HttpTimeout = HttpTimeout(_requestTimeoutMillis, _connectTimeoutMillis, _readTimeoutMillis)
    }
}
