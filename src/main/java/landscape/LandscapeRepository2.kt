package landscape

import items.LandscapeItem

/**
 * A source of the landscapes of one organizer category: lists its items, resolves one item's
 * landscape info in the background, and deletes items.
 */
abstract class LandscapeRepository2 {
    /** Whether the app may read the place this repository lists landscapes from. */
    abstract fun hasStorageAccess(): Boolean

    /** Whether the landscape id points into this repository's own folder. */
    abstract fun isLocalId(landscapeId: String): Boolean

    /** The category's items, newest first; runs in the background. */
    abstract fun loadItems(): List<LandscapeItem>

    /** Loads the item's landscape info; the callback gets the resolved item. */
    abstract fun loadViewItemInfo(item: LandscapeItem, callback: (LandscapeItem) -> Unit)

    abstract fun deleteItem(landscapeItem: LandscapeItem): Boolean
}
