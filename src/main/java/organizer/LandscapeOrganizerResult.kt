package organizer

/**
 * How the landscape organizer closed: the landscape chosen (null for none), whether the landscape
 * itself changed (edited or its files replaced) or was reset, and for which location.
 * [resultCode] 10 is a choice, 11 a cancel, 14 a choice that also selects [locationId].
 */
class LandscapeOrganizerResult @JvmOverloads constructor(
    @JvmField var landscapeId: String? = null,
    @JvmField var resultCode: Int = RESULT_OK
) {
    @JvmField
    var changed = false

    @JvmField
    var reset = false

    @JvmField
    var locationId: String? = null

    /** The choice is meant for the geo location. */
    @JvmField
    var isGeoLandscape = false

    override fun toString(): String =
        "LandscapeOrganizerResult(landscapeId=$landscapeId, resultCode=$resultCode, changed=$changed, reset=$reset, " +
            "locationId=$locationId, isGeoLandscape=$isGeoLandscape)"

    companion object {
        const val RESULT_OK = 10
        const val RESULT_CANCELED = 11
        const val RESULT_SELECT_LOCATION = 14
    }
}
