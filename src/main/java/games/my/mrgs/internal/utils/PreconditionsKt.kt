/*
 * Preconditions that throw IllegalArgumentException for null or empty text and otherwise return
 * the receiver, so calls can be chained.
 */
package games.my.mrgs.internal.utils

inline fun <T : CharSequence?> T.requireNotEmpty(): T {
    require(!isNullOrEmpty())
    return this
}

inline fun <T : CharSequence?> T.requireNotEmpty(lazyMessage: () -> Any): T {
    require(!isNullOrEmpty(), lazyMessage)
    return this
}
