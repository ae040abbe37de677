package games.my.mrgs.internal.api

/**
 * A content type such as "application/json; charset=utf-8", sent as the request's Content-Type.
 */
public class MediaType private constructor(private val value: String) {
    override fun toString(): String = value

    public companion object {
        @JvmStatic
        public fun parse(value: String): MediaType = MediaType(value.trim())
    }
}
