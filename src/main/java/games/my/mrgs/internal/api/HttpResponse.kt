/*
 * Status code plus raw body; 200–299 counts as success, and string() decodes the body as UTF-8.
 */
package games.my.mrgs.internal.api

public class HttpResponse internal constructor(
    private val code: Int,
    public val body: ByteArray,
) {
    public fun code(): Int = code

    public val isSuccessful: Boolean get() = code in 200..299

    public fun string(): String = String(body, Charsets.UTF_8)
}
