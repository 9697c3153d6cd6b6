package cardviewmodel

import androidx.lifecycle.ViewModel
import items.LandscapeItem
import rs.lib.mp.event.ValueEvent
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * The card's cover: the landscape's title, whether its badge shows, and the cover image's load
 * ([isLoading], then [isLoaded] when an image came). The cover view does the loading through
 * [onLoad].
 */
class LandscapeInfoUiController : ViewModel() {
    val title = ValueEvent<String?>(null)
    val isBadgeVisible = ValueEvent(false)
    val isLoading = ValueEvent(false)
    val isLoaded = ValueEvent(false)
    var item: LandscapeItem? = null
        private set
    var onLoad: ((LandscapeItem) -> Unit)? = null
    var onTitleClicked: (() -> Unit)? = null

    fun onItemUpdated(item: LandscapeItem) {
        this.item = item
        title.value = item.title ?: item.info?.takeIf { it.hasManifest }?.manifest?.name
        isBadgeVisible.value = item.hasBadge
        load()
    }

    fun setLandscapeInfo(info: LandscapeInfo) {
        val item = item ?: return
        item.info = info
        onItemUpdated(item)
    }

    fun load() {
        val item = item ?: return
        val loader = onLoad ?: return
        isLoaded.value = false
        isLoading.value = true
        loader(item)
    }

    /** The cover's image came ([success]) or failed. */
    fun onLoadFinished(success: Boolean) {
        isLoaded.value = success
        isLoading.value = false
    }

    fun onTitleClick() {
        onTitleClicked?.invoke()
    }
}
