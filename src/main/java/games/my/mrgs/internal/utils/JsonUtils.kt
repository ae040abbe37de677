/*
 * Tells a missing key, which gives null, from a present key, which is read through optString.
 */
package games.my.mrgs.internal.utils

import org.json.JSONObject

internal fun JSONObject.optStringOrNull(name: String): String? {
    return if (has(name)) optString(name) else null
}
