package app.host.startup

import settings.SettingsStore

/**
 * The landscapes opened most recently, newest first, as AppContext reads them at start (before
 * the model loads). They are kept in the settings store as one id a line.
 */
class RecentCategoryRepository {
    private val _ids = ArrayList<String>()

    val ids: List<String>
        get() = _ids

    fun load() {
        _ids.clear()
        val text = SettingsStore.get(KEY) ?: return
        text.split('\n').filter { it.isNotBlank() }.distinct().take(MAX_COUNT).forEach { _ids.add(it) }
    }

    companion object {
        /** Loads a recent item's landscape info (its manifest), as the author's repository does. */
        fun loadItem(item: items.LandscapeItem, callback: (Boolean) -> Unit) {
            app.viewitem.AuthorCategoryRepository.loadItem(item, callback)
        }

        private const val KEY = "recentLandscapes"
        private const val MAX_COUNT = 20
    }
}
