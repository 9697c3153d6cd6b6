package storage

import items.LandscapeItem
import settings.SettingsStore

/** Keeps the landscape card's item after an update, under its landscape id in the settings store. */
object CardItemStorage {
    fun save(item: LandscapeItem) {
        SettingsStore.setString(KEY_PREFIX + item.landscapeId, item.serialize())
    }

    fun load(landscapeId: String): LandscapeItem? =
        SettingsStore.get(KEY_PREFIX + landscapeId)?.let { LandscapeItem.fromArgs(it) }

    private const val KEY_PREFIX = "cardItem."
}
