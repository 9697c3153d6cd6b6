package items

/**
 * One row of the landscape organizer: a category (native landscapes, a showcase group, the
 * user's own landscapes...) with the landscapes listed under it. [items] and [landscapes] are
 * the same list.
 */
class CategoryItem(@JvmField val id: String, @JvmField var title: String = id) {
    @JvmField
    var items: MutableList<LandscapeItem> = ArrayList()

    var landscapes: MutableList<LandscapeItem>
        get() = items
        set(value) {
            items = value
        }

    /** A placeholder row while the category loads. */
    @JvmField
    var isStub = false

    /** 0 lays the landscapes out as a grid of two rows, 1 as a single row. */
    @JvmField
    var layout = LAYOUT_ROW

    /** The category has a screen of its own ("more"). */
    @JvmField
    var isExpandable = false

    /** The user may edit the category (remove own landscapes). */
    @JvmField
    var isEditable = false

    @JvmField
    var isNew = false

    /** The user may add landscapes to the category, and restore removed ones. */
    @JvmField
    var canAdd = false

    @JvmField
    var canRestore = false

    @JvmField
    var showCreateLink = false

    @JvmField
    var showPhotos = false

    @JvmField
    var showBadge = false

    /** The category shows all its landscapes rather than one row. */
    @JvmField
    var isExpanded = false

    /** The id of the list row, the same for the same category. */
    fun getStableId(): Long = id.hashCode().toLong()

    fun indexOfLandscape(landscapeId: String?): Int = landscapes.indexOfFirst { it.landscapeId == landscapeId }

    fun findLandscape(landscapeId: String?): LandscapeItem? = landscapes.firstOrNull { it.landscapeId == landscapeId }

    override fun toString(): String = "CategoryItem(id=$id, landscapes=${landscapes.size})"

    companion object {
        const val LAYOUT_GRID = 0
        const val LAYOUT_ROW = 1
    }
}
