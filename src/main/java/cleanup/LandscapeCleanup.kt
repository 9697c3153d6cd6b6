package cleanup

import core.Logger
import items.LandscapeItem
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/** What goes when a landscape is removed from the organizer: its record in the catalogue. */
object LandscapeCleanup {
    @JvmStatic
    fun onRemoved(item: LandscapeItem) {
        Logger.info("LandscapeCleanup", "onRemoved: ${item.landscapeId}")
        if (item.isNative) return
        if (LandscapeInfoCollection.get(item.landscapeId) != null) LandscapeInfoCollection.remove(item.landscapeId)
        item.dispose()
    }
}
