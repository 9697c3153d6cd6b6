package organizer

import comments.ReplyParams

/**
 * What the landscape organizer was opened with: the location it picks a landscape for, the
 * landscape selected there now, where to scroll first, and which actions it offers.
 */
class LandscapeOrganizerParams {
    /** The landscape to scroll to when the lists show, null for none. */
    @JvmField
    var scrollToLandscape: String? = null

    /** Place [scrollToLandscape] in the middle of its row rather than at its start. */
    @JvmField
    var scrollToMiddle = false

    @JvmField
    var locationId: String? = null

    @JvmField
    var resolvedLocationId: String? = null

    private var selectedLandscapeId: String? = null

    /** Whether choosing a landscape opens it (otherwise the organizer only lists). */
    @JvmField
    var openEnabled = true

    @JvmField
    var openCameraEnabled = true

    @JvmField
    var galleryAndCameraButtonsDiscovery = false

    /** Picking only: the choice is returned, no location is changed. */
    @JvmField
    var selectionMode = false

    /** The choice is for the geo location ("#home" while geo location is on). */
    @JvmField
    var useGeoLocation = false

    /** The geo location moved to another city since the organizer last opened. */
    @JvmField
    var myIsNewGeoLocation = false

    /** A comment reply to open on the landscape's card, if the organizer came from one. */
    @JvmField
    var replyToCommentParams: ReplyParams? = null

    val isSelectMode: Boolean
        get() = selectionMode

    fun getSelectedLandscapeId(): String? = selectedLandscapeId

    fun setSelectedLandscapeId(value: String?) {
        selectedLandscapeId = value
    }

    /** The landscape the organizer opened with. */
    fun getLandscapeId(): String? = selectedLandscapeId

    fun copy(): LandscapeOrganizerParams {
        val p = LandscapeOrganizerParams()
        p.scrollToLandscape = scrollToLandscape
        p.scrollToMiddle = scrollToMiddle
        p.locationId = locationId
        p.resolvedLocationId = resolvedLocationId
        p.selectedLandscapeId = selectedLandscapeId
        p.openEnabled = openEnabled
        p.openCameraEnabled = openCameraEnabled
        p.galleryAndCameraButtonsDiscovery = galleryAndCameraButtonsDiscovery
        p.selectionMode = selectionMode
        p.useGeoLocation = useGeoLocation
        p.myIsNewGeoLocation = myIsNewGeoLocation
        p.replyToCommentParams = replyToCommentParams
        return p
    }

    /** Same when every field that changes what the organizer shows is the same. */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LandscapeOrganizerParams) return false
        return scrollToLandscape == other.scrollToLandscape &&
            scrollToMiddle == other.scrollToMiddle &&
            locationId == other.locationId &&
            resolvedLocationId == other.resolvedLocationId &&
            selectedLandscapeId == other.selectedLandscapeId &&
            openEnabled == other.openEnabled &&
            openCameraEnabled == other.openCameraEnabled &&
            galleryAndCameraButtonsDiscovery == other.galleryAndCameraButtonsDiscovery &&
            selectionMode == other.selectionMode &&
            useGeoLocation == other.useGeoLocation &&
            myIsNewGeoLocation == other.myIsNewGeoLocation &&
            replyToCommentParams?.serialize() == other.replyToCommentParams?.serialize()
    }

    override fun hashCode(): Int =
        listOf(scrollToLandscape, locationId, resolvedLocationId, selectedLandscapeId, selectionMode, useGeoLocation).hashCode()

    override fun toString(): String =
        "LandscapeOrganizerParams(locationId=$locationId, selectedLandscapeId=$selectedLandscapeId, " +
            "scrollToLandscape=$scrollToLandscape, selectionMode=$selectionMode, useGeoLocation=$useGeoLocation)"
}
