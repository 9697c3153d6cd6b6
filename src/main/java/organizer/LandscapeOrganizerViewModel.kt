package organizer

import androidx.lifecycle.ViewModel
import core.Logger
import items.CategoryItem
import items.LandscapeItem
import rs.lib.mp.event.Signal
import rs.lib.mp.event.ValueEvent
import rs.lib.mp.json.JsonUtils
import screen.ScreenArgs
import thumbnail.NativeThumbnailProvider
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * The landscape organizer's state: the catalogue's landscapes grouped by category (the bundled
 * landscapes, then the showcase's groups), which one is selected for the location, and the
 * choice that closes the organizer. The screen that shows it (a fragment in the main window or
 * the organizer activity) listens to [categories] and [itemChanged]; the host gets the choice
 * through the result handler.
 */
class LandscapeOrganizerViewModel : ViewModel() {
    /** The rows of the organizer, null until [start]. */
    @JvmField
    val categories = ValueEvent<List<CategoryItem>?>(null)

    /** An item's state changed (selected, removed): the row to redraw. */
    @JvmField
    val itemChanged = Signal<ItemChange>()

    private var params = LandscapeOrganizerParams()
    private var resultHandler: ((LandscapeOrganizerResult) -> Unit)? = null
    private var closeHandler: (() -> Unit)? = null
    private var onLandscapeSelected: ((LandscapeOrganizerResult) -> Any?)? = null
    private val organizerListeners = ArrayList<(ScreenArgs?) -> Unit>()
    private var isStarted = false

    /** The id selected for the location, resolved to a real landscape id. */
    var selectedLandscapeId: String? = null
        private set

    /** The landscape whose files changed while the organizer was open (edited, replaced). */
    private var changedLandscapeId: String? = null

    fun getCategories(): ValueEvent<List<CategoryItem>?> = categories

    fun getParams(): LandscapeOrganizerParams = params

    fun getOrganizerListeners(): MutableList<(ScreenArgs?) -> Unit> = organizerListeners

    fun setResultHandler(handler: (LandscapeOrganizerResult) -> Unit) {
        resultHandler = handler
    }

    fun setCloseHandler(handler: () -> Unit) {
        closeHandler = handler
    }

    /** The organizer activity finishes with the choice. */
    fun setOnLandscapeSelected(handler: (LandscapeOrganizerResult) -> Any?) {
        onLandscapeSelected = handler
    }

    /** Builds the rows for [params]; [restoredArgs] is what [saveState] wrote before a restore. */
    @JvmOverloads
    fun start(params: LandscapeOrganizerParams, restoredArgs: ScreenArgs? = null) {
        this.params = params
        val restoredId = restoredArgs?.getString(STATE_SELECTED_LANDSCAPE_ID)
        selectedLandscapeId = restoredId ?: resolveSelectedId(params)
        isStarted = true
        categories.value = buildCategories()
    }

    /** Applies new params: the rows are rebuilt around the newly selected landscape. */
    fun setParams(params: LandscapeOrganizerParams) {
        start(params, null)
    }

    /**
     * Remembers [params] when they differ from the current ones; true when they did, the caller then
     * builds a fresh screen for them.
     */
    fun updateParamsIfChanged(params: LandscapeOrganizerParams): Boolean {
        if (params == this.params) return false
        this.params = params
        return true
    }

    /** The organizer is already showing: only the selection and scroll target follow the params. */
    fun refreshParams(params: LandscapeOrganizerParams) {
        this.params = params
        if (!isStarted) {
            start(params)
            return
        }
        setLandscapeId(resolveSelectedId(params))
    }

    fun saveState(args: ScreenArgs) {
        selectedLandscapeId?.let { args.putString(STATE_SELECTED_LANDSCAPE_ID, it) }
    }

    /** Marks [landscapeId] selected in every row (and no other item). */
    fun setLandscapeId(landscapeId: String?) {
        selectedLandscapeId = landscapeId
        val list = categories.value ?: return
        for (category in list) {
            for ((index, item) in category.landscapes.withIndex()) {
                val selected = item.landscapeId == landscapeId
                if (item.selected == selected) continue
                item.selected = selected
                itemChanged.dispatch(ItemChange(category.id, index, item))
            }
        }
    }

    /** The item the categories screen (or the card) shows as current. */
    fun setSelectedLandscape(item: LandscapeItem) {
        setLandscapeId(item.landscapeId)
    }

    /** The landscape chosen on the categories screen: the organizer closes with it. */
    fun setSelection(item: LandscapeItem) {
        val list = categories.value
        val category = list?.firstOrNull { it.id == item.categoryId }
        selectItem(category?.indexOfLandscape(item.landscapeId) ?: -1, item)
    }

    /** A category that the categories screen changed replaces the row of the same id. */
    fun setSelectionChange(category: CategoryItem) {
        setCategories(listOf(category))
    }

    /** Rows of the same id are replaced by [changed]; the others stay. */
    fun setCategories(changed: List<CategoryItem>?) {
        if (changed == null) return
        val list = categories.value ?: return
        val byId = changed.associateBy { it.id }
        categories.value = list.map { byId[it.id] ?: it }
        setLandscapeId(selectedLandscapeId)
    }

    /** The landscape was edited or its files replaced while the organizer was open. */
    fun onLandscapeChanged(landscapeId: String) {
        changedLandscapeId = landscapeId
    }

    /**
     * The user chose [item]: unless the organizer only lists (open disabled), it closes with the
     * item's landscape for the params' location.
     */
    fun selectItem(position: Int, item: LandscapeItem) {
        Logger.info(LOG_TAG, "selectItem: position=$position, landscapeId=${item.landscapeId}")
        if (!item.enabled || !item.isAvailable) return
        setLandscapeId(item.landscapeId)
        if (!params.openEnabled) return
        val result = LandscapeOrganizerResult(item.landscapeId, LandscapeOrganizerResult.RESULT_OK)
        result.locationId = params.locationId
        result.isGeoLandscape = params.useGeoLocation
        result.changed = changedLandscapeId == item.landscapeId
        finish(result)
    }

    /** "More" on a category row: the host opens the category's own screen. */
    fun onCategoryHeaderClick(category: CategoryItem) {
        val args = ScreenArgs()
        args.putString("categoryId", category.id)
        args.putString("categoryItem", JsonUtils.stringify(categoryToJson(category)))
        selectedLandscapeId?.let { args.putString("selectedLandscapeId", it) }
        for (listener in ArrayList(organizerListeners)) listener(args)
    }

    /** Back on the organizer: it closes with no choice. True, the press is taken. */
    fun handleBackPressed(): Boolean {
        cancel()
        return true
    }

    fun cancel() {
        val result = LandscapeOrganizerResult(null, LandscapeOrganizerResult.RESULT_CANCELED)
        result.locationId = params.locationId
        result.changed = changedLandscapeId != null
        finish(result)
    }

    fun close() {
        closeHandler?.invoke()
    }

    private fun finish(result: LandscapeOrganizerResult) {
        resultHandler?.invoke(result)
        onLandscapeSelected?.invoke(result)
    }

    fun release() {
        resultHandler = null
        closeHandler = null
        onLandscapeSelected = null
        organizerListeners.clear()
        itemChanged.clear()
        categories.clear()
    }

    override fun onCleared() {
        release()
        super.onCleared()
    }

    private fun resolveSelectedId(params: LandscapeOrganizerParams): String? {
        val id = params.getSelectedLandscapeId()
            ?: YoModel.landscapeManager.findLandscapeIdForLocationId(params.resolvedLocationId ?: params.locationId)
        return YoModel.landscapeManager.resolveLandscapeIdOrNull(id)
    }

    private fun buildCategories(): List<CategoryItem> {
        val list = ArrayList<CategoryItem>()
        list.add(buildNativeCategory())
        for (group in YoModel.showcaseRepo.showcaseModel.groups) {
            val server = group.serverModel
            val category = CategoryItem("showcase_" + server.id, server.name)
            category.isNew = group.localModel.isNew
            category.isExpandable = true
            category.showPhotos = true
            for (landscape in server.landscapes) {
                val shortId = landscape.id.toString()
                val item = LandscapeItem(category.id, LandscapeServer.resolvePhotoLandscapeId(shortId))
                item.shortId = shortId
                item.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(shortId)
                item.info = LandscapeInfoCollection.get(item.landscapeId)
                item.name = item.info?.takeIf { it.hasManifest }?.manifest?.name
                category.landscapes.add(item)
            }
            if (category.landscapes.isNotEmpty()) list.add(category)
        }
        for (category in list) {
            for (item in category.landscapes) item.selected = item.landscapeId == selectedLandscapeId
        }
        return list
    }

    /** The bundled landscapes that the catalogue holds, in their listing order. */
    private fun buildNativeCategory(): CategoryItem {
        val category = CategoryItem(CATEGORY_NATIVE, "Landscapes")
        category.layout = CategoryItem.LAYOUT_GRID
        for (id in NativeLandscapeIds.ALL) {
            val info = LandscapeInfoCollection.get(id) ?: continue
            val item = LandscapeItem(CATEGORY_NATIVE, id)
            item.info = info
            item.shortId = NativeLandscapeIds.findShortId(id)
            item.thumbnailUrl = NativeThumbnailProvider.instance.getThumbnailUrl(id)
            item.name = if (info.hasManifest) info.manifest.name else null
            if (item.name == null) item.name = item.shortId.replaceFirstChar { it.uppercase() }
            category.landscapes.add(item)
        }
        return category
    }

    private fun categoryToJson(category: CategoryItem): kotlinx.serialization.json.JsonObject {
        val map = LinkedHashMap<String, kotlinx.serialization.json.JsonElement>()
        JsonUtils.put(map, "id", category.id)
        JsonUtils.put(map, "title", category.title)
        JsonUtils.putElement(map, "landscapes", kotlinx.serialization.json.JsonArray(category.landscapes.map { it.toJson() }))
        return kotlinx.serialization.json.JsonObject(map)
    }

    /** Item [position] of category [categoryId] changed. */
    class ItemChange(@JvmField val categoryId: String, @JvmField val position: Int, @JvmField val item: LandscapeItem)

    companion object {
        private const val LOG_TAG = "LandscapeOrganizerViewModel"
        const val CATEGORY_NATIVE = "native"
        const val STATE_SELECTED_LANDSCAPE_ID = "state_selectedLandscapeId"

        /** Reads a category that [onCategoryHeaderClick] wrote into the screen's arguments. */
        @JvmStatic
        fun categoryFromJson(text: String?): CategoryItem? {
            val json = JsonUtils.parse(text) ?: return null
            val id = JsonUtils.getString(json, "id") ?: return null
            val category = CategoryItem(id, JsonUtils.getString(json, "title") ?: id)
            val array = JsonUtils.getJsonArray(json, "landscapes")
            if (array != null) {
                for (e in array) category.landscapes.add(LandscapeItem.fromJson(e))
            }
            return category
        }
    }
}
