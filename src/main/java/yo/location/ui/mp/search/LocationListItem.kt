package yo.location.ui.mp.search

/**
 * One row of the location search list: a found place (its server id, title and the region line
 * below it) or a recent location.
 */
class LocationListItem(
    @JvmField val locationId: String,
    @JvmField val title: String,
    @JvmField val subtitle: String? = null,
) {
    @JvmField
    var isRecent = false

    override fun toString(): String = "LocationListItem($locationId, $title)"
}
