/*
 * Reads Bundles back out. toMap drops keys whose value is null, and getRequiredString throws
 * IllegalStateException when the key is absent or null.
 */
@file:JvmName("BundleUtils")

package app.device

import android.os.Bundle

fun Bundle.toMap(): Map<String, Any> {
    val map = mutableMapOf<String, Any>()
    for (key in keySet()) {
        get(key)?.let { map[key] = it }
    }
    return map
}

fun Bundle.getRequiredString(key: String): String {
    return checkNotNull(getString(key))
}
