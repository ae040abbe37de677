package games.my.mrgs.internal.utils

import java.net.SocketTimeoutException

/**
 * True when this error or one of its causes is a socket or request timeout.
 */
internal fun Throwable.isTimeoutException(): Boolean =
    generateSequence(this) { it.cause }.any { it is SocketTimeoutException }
