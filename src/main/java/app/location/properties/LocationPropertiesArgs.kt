/*
 * Packs a location id into a Bundle and reads it back under one key; reading a bundle without that
 * key throws IllegalStateException from checkNotNull.
 */
package app.location.properties

import android.os.Bundle

/** The location whose properties the screen shows. */
class LocationPropertiesArgs(val locationId: String) {
    fun toBundle(): Bundle = Bundle().apply { putString(KEY_LOCATION_ID, locationId) }

    companion object {
        private const val KEY_LOCATION_ID = "locationId"

        fun fromBundle(bundle: Bundle): LocationPropertiesArgs =
            LocationPropertiesArgs(checkNotNull(bundle.getString(KEY_LOCATION_ID)))
    }
}
