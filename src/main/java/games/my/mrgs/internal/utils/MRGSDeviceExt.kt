/*
 * Turns the callback-based getOpenUDID lookup into a suspend call that returns the identifier once
 * the callback delivers it.
 */
package games.my.mrgs.internal.utils

import games.my.mrgs.MRGSDevice

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal suspend fun MRGSDevice.getDeviceId(): String {
    return suspendCoroutine { continuation ->
        getOpenUDID {
            continuation.resume(it)
        }
    }
}
