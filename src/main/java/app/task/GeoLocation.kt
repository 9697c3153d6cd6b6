package app.task

import android.location.Location

/**
 * A location fix from the device: degrees, accuracy in meters and the fix time in ms (GMT).
 */
class GeoLocation(val latitude: Double, val longitude: Double, val accuracy: Float, val time: Long) {
    constructor(location: Location) : this(location.latitude, location.longitude, location.accuracy, location.time)
}
