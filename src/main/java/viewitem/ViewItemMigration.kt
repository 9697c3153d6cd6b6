package viewitem

import yo.lib.mp.model.location.LocationInfoCollection

/**
 * Points the locations at the new ids of landscapes whose files were moved (migrated) to another
 * folder, so each location keeps showing its landscape.
 */
object ViewItemMigration {
    /** [map]: old landscape id to new landscape id. Runs on the main thread. */
    fun saveMigratedMap(map: Map<String, String>) {
        var changed = false
        for (info in LocationInfoCollection.getMap().values) {
            val newId = map[info.landscapeId] ?: continue
            info.landscapeId = newId
            changed = true
        }
        if (changed) LocationInfoCollection.apply()
    }
}
