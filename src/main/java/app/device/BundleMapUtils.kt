/*
 * Copies string-keyed maps into Android Bundles. It picks the typed put call from each value's
 * runtime type. mapToBundle starts from an empty Bundle, while fillBundle writes into the given
 * one and returns it.
 */
@file:JvmName("BundleMapUtils")

package app.device

import android.os.Bundle
import android.os.Parcelable

fun mapToBundle(map: Map<String, Any?>): Bundle =
    fillBundle(map, Bundle())

fun fillBundle(map: Map<String, Any?>, bundle: Bundle): Bundle {
    map.keys.forEach {
        // A null value, or any other type such as Long, falls to else and throws Error, and keys
        // already written stay in the bundle.
        when (val value = map[it]) {
            is String -> bundle.putString(it, value)
            is Boolean -> bundle.putBoolean(it, value)
            is Double -> bundle.putDouble(it, value)
            is Int -> bundle.putInt(it, value)
            is Parcelable -> bundle.putParcelable(it, value)
            else -> throw Error("$value type NOT supported")
        }
    }

    return bundle
}
