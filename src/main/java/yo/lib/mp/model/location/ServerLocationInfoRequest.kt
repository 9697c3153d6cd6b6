package yo.lib.mp.model.location

/**
 * What to ask the location server about: a place by its id, the place at coordinates, or, with
 * the id "auto", the place of the device's IP address.
 */
class ServerLocationInfoRequest private constructor(
    val locationId: String?,
    val latitude: Float,
    val longitude: Float
) {
    constructor(locationId: String) : this(locationId, Float.NaN, Float.NaN)

    constructor(latitude: Float, longitude: Float) : this(null, latitude, longitude)

    /**
     * Who asks, sent to the server for its statistics.
     */
    var clientItem: String? = null

    /**
     * Asked by background work rather than by the user.
     */
    var isBackground = false

    val isAuto: Boolean
        get() = locationId == "auto"

    override fun toString(): String {
        return if (locationId != null) "locationId=$locationId, clientItem=$clientItem, background=$isBackground"
        else "latitude=$latitude, longitude=$longitude, clientItem=$clientItem, background=$isBackground"
    }
}
