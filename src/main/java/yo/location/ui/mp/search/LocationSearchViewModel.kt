/*
 * Drives the location search screen through signals that the view listens to. A trimmed query of
 * at least MIN_QUERY_LENGTH characters starts a server search, and its JSON answer becomes the
 * item list; a shorter query cancels the search, and an empty one shows the recent locations.
 * Picking an item downloads the place's info unless it is cached, then selects it in the location
 * manager (outside picker mode) and fires closeRequests with its id. At most one search task and
 * one info task are current at a time, and each finish callback first checks that its task is
 * still the current one. The query is kept through saveState and restoreState and is searched
 * again in onViewReady.
 */
package yo.location.ui.mp.search

import androidx.lifecycle.ViewModelProvider
import app.flags.MenuItemModel
import app.location.properties.LocationResult
import core.Logger
import events.ActionEvent
import i18n.Strings
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.Task2
import signals.ValueSignal
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.ServerLocationInfoRequest
import yo.lib.mp.model.server.LocationServer
import yo.lib.mp.model.server.YoServer
import yo.location.ui.mp.search.state.SearchState

/**
 * The location search screen's state. A query typed into the search view is sent to the
 * location server (full search, up to [MAX_RESULTS] places); the places found come back as
 * [searchResults]. An empty query shows the recent locations ([items]). Picking a place loads its
 * info, selects it in the location manager and asks the screen to close ([closeRequests]).
 */
class LocationSearchViewModel {
    /**
     * When true, "use current location" first asks the view for the permission instead of
     * switching to geolocation at once.
     */
    var isMarshmallowOrLater = true
    var isROrLater = true
    /**
     * Set before onViewReady: it shows the home-search state and hint, and it makes a pick become
     * the fixed home instead of a plain selection.
     */
    var isInitialHomeSearch = false
    /**
     * In picker mode a pick is only reported through closeRequests, and the location manager is
     * left unchanged.
     */
    var isPickerMode = false
    var factory: ViewModelProvider.Factory? = null

    val keyboardVisible = ValueSignal(false)
    /**
     * The list shown now, either the recents or the search results; swipe, restore and move all
     * edit it by position.
     */
    val items = ValueSignal<List<LocationListItem>>(emptyList())
    val itemAdded = Signal<Int>()
    val searchViewOffset = Signal<Int>()
    val itemRemoved = Signal<Int>()
    val itemMoved = Signal<IntArray>()
    val itemSwapped = Signal<IntArray>()
    val searchState = ValueSignal(SearchState.STATE_DEFAULT)
    val noResultsText = Signal<String>()
    val searchResults = Signal<List<LocationListItem>?>()
    val errorText = Signal<String?>()
    val hintText = Signal<String?>()
    val searchReset = Signal<Unit?>()
    val showKeyboardRequests = Signal<Unit?>()
    val hideKeyboardRequests = Signal<Unit?>()
    val modelEvents = Signal<ActionEvent>()
    val permissionRequests = Signal<Unit?>()
    val queryText = Signal<String>()
    val itemSwipeEvents = Signal<LocationListItem?>()

    /** A recent location's menu to show, and a location whose properties to open. */
    val menuRequests = Signal<LocationListItem>()
    val propertiesRequests = Signal<String>()

    /** The location that was picked (the screen's result), after [closeRequests] fired. */
    val closeRequests = Signal<String?>()

    /**
     * The trimmed text last seen by onQueryChanged, kept even when it is too short to search.
     */
    var query = ""
        private set
    var selectedLocationId: String? = null
        private set

    /**
     * The running tasks; a finish callback from a task that is no longer held here is ignored.
     */
    private var searchTask: JsonDownloadTask? = null
    private var infoTask: LocationInfoDownloadTask? = null
    private var onItemRemoved: ((Int, LocationListItem) -> Unit)? = null
    private var isViewReady = false

    fun setOnItemRemoved(listener: (position: Int, item: LocationListItem) -> Unit) {
        onItemRemoved = listener
    }

    fun setKeyboardVisible(visible: Boolean) {
        keyboardVisible.value = visible
    }

    fun onViewReady() {
        isViewReady = true
        if (isInitialHomeSearch) {
            searchState.value = SearchState.STATE_HOME_SEARCH
            hintText.fire(Strings.get("Find your home location"))
        }
        // A query restored by restoreState is put back into the search field and searched again;
        // otherwise the recents show.
        if (query.isNotEmpty()) {
            queryText.fire(query)
            search(query)
        } else {
            showRecents()
        }
    }

    fun onFragmentResumed() {}

    fun onViewDestroyed() {
        isViewReady = false
        // Both fields are cleared as well as cancelled, so any late finish callback fails its
        // identity check and does nothing.
        cancelSearch()
        infoTask?.cancel()
        infoTask = null
    }

    fun clearState() {
        query = ""
        // Fires no other signal; the view has to show the emptied list itself.
        items.value = emptyList()
    }

    fun saveState(map: MutableMap<String, Any?>) {
        // Only the query is saved, because onViewReady rebuilds the list from it.
        map[KEY_QUERY] = query
    }

    fun restoreState(map: Map<String, Any?>) {
        // A missing or non-string entry gives an empty query.
        query = map[KEY_QUERY] as? String ?: ""
    }

    /** The back button: a query is cleared first, then the screen closes. */
    fun onBackClick(): Boolean {
        // Returns true in both cases, so back is always consumed; with a query, the view is also
        // told through searchReset.
        if (query.isNotEmpty()) {
            onResetClick()
            searchReset.fire()
            return true
        }
        closeRequests.fire(null)
        return true
    }

    fun onQueryChanged(text: String) {
        // Trimming first means "ab " and "ab" count as the same query, so no new search starts.
        val q = text.trim()
        if (q == query) return
        query = q
        // With MIN_QUERY_LENGTH at 2, "a" cancels any search and resets the state but keeps the
        // current list; only "" brings back the recents.
        if (q.length < MIN_QUERY_LENGTH) {
            cancelSearch()
            searchState.value = SearchState.STATE_DEFAULT
            if (q.isEmpty()) showRecents()
            return
        }
        search(q)
    }

    fun onResetClick() {
        query = ""
        cancelSearch()
        searchState.value = SearchState.STATE_DEFAULT
        showRecents()
    }

    fun onRetryClick() {
        // Searches the current query again after an error; it does nothing when the query is
        // empty.
        if (query.isNotEmpty()) search(query)
    }

    fun onVoiceClick() {
        showKeyboardRequests.fire()
    }

    /** "Use current location": home follows the device's location, which needs the permission. */
    fun onLocationClick() {
        // When the flag is set the view is asked for the permission, and PermissionDialog calls
        // useGeoLocation once it is granted; otherwise geolocation is used at once.
        if (isMarshmallowOrLater) {
            permissionRequests.fire()
            return
        }
        useGeoLocation()
    }

    /** After the location permission was granted. */
    fun useGeoLocation() {
        val manager = YoModel.locationManager
        // Turns on geolocation and selects the HOME_ID entry, then commits both with apply()
        // before the screen closes with HOME_ID.
        manager.isGeoLocationEnabled = true
        manager.selectLocation(HOME_ID, true)
        manager.apply()
        finish(HOME_ID)
    }

    fun onOutsideTouch() {
        hideKeyboardRequests.fire()
    }

    fun onItemClick(item: LocationListItem) {
        pick(item)
    }

    /** A recent location's menu button. */
    fun onItemTap(item: Any) {
        // Items that are not a LocationListItem are ignored.
        if (item is LocationListItem) menuRequests.fire(item)
    }

    /** The entries of a recent location's menu; their ids are [onItemMenuSelected]'s indices. */
    fun itemMenu(item: LocationListItem): List<MenuItemModel> = listOf(MenuItemModel(MENU_PROPERTIES, Strings.get("Properties")))

    fun onItemMenuSelected(item: LocationListItem, index: Int) {
        // Only MENU_PROPERTIES is handled; any other index does nothing.
        if (index == MENU_PROPERTIES) propertiesRequests.fire(item.locationId)
    }

    /** A renamed location or a new home shows in the recents. */
    fun onLocationPropertiesResult(result: LocationResult) {
        // The recents are rebuilt only while no query is active, so search results on screen are
        // not replaced.
        if ((result.isLocationChanged || result.isLocationRenamed) && query.isEmpty()) showRecents()
    }

    fun onItemSelected(item: LocationListItem) {
        itemSwipeEvents.fire(item)
    }

    fun onItemDelete(item: Any) {
        val list = items.value
        // LocationListItem does not override equals, so this finds the same instance only; an item
        // that is not in the list is ignored.
        val position = list.indexOf(item)
        if (position >= 0) onItemSwiped(position)
    }

    /** A recent location swiped away: removed from the recents, with a chance to undo. */
    fun onItemSwiped(position: Int) {
        val list = items.value
        // An out-of-range position does nothing.
        if (position < 0 || position >= list.size) return
        val item = list[position]
        items.value = list.filterIndexed { i, _ -> i != position }
        // Only recents are removed from the location manager; a swiped search result just leaves
        // the list.
        if (item.isRecent) {
            YoModel.locationManager.removeRecent(item.locationId)
            YoModel.locationManager.apply()
        }
        // The listener gets both the position and the item, which is what restoreItem needs to
        // undo the removal.
        onItemRemoved?.invoke(position, item)
    }

    fun restoreItem(position: Int, item: LocationListItem) {
        val list = items.value.toMutableList()
        // The position is clamped, so position 7 in a 3-item list inserts at 3 (the end); the same
        // index goes to the location manager and to itemAdded.
        val index = position.coerceIn(0, list.size)
        list.add(index, item)
        items.value = list
        if (item.isRecent) {
            YoModel.locationManager.addRecent(index, item.locationId)
            YoModel.locationManager.apply()
        }
        itemAdded.fire(index)
    }

    fun onItemMoved(fromPosition: Int, toPosition: Int) {
        val list = items.value.toMutableList()
        // Both positions must be valid in the current list, or nothing happens; the location
        // manager is not told.
        if (fromPosition !in list.indices || toPosition !in list.indices) return
        // The item is removed, then inserted: moving 0 to 2 in [a, b, c] gives [b, c, a].
        list.add(toPosition, list.removeAt(fromPosition))
        items.value = list
        itemMoved.fire(intArrayOf(fromPosition, toPosition))
    }

    private fun showRecents() {
        val manager = YoModel.locationManager
        // Recent ids that have no cached info are left out, so the list can be shorter than the
        // manager's recents.
        val recents = manager.recentLocations.mapNotNull { id ->
            val info = LocationInfoCollection.getOrNull(id) ?: return@mapNotNull null
            LocationListItem(id, info.formatTitle()).also { it.isRecent = true }
        }
        items.value = recents
        // The recents also go out as searchResults, the same signal that a successful search
        // fires.
        searchResults.fire(recents)
    }

    private fun cancelSearch() {
        searchTask?.let {
            // The field is cleared before cancel, so if cancelling triggers the finish callback,
            // its check against searchTask fails.
            searchTask = null
            if (!it.isFinished) it.cancel()
        }
    }

    /** Sends [text] to the location server; the answer replaces the list. */
    fun search(text: String) {
        cancelSearch()
        Logger.info(LOG_TAG, "search: $text")
        // Falls back to "en" when the current locale gives no language code.
        val language = Strings.languageCode(Strings.currentLocale()) ?: "en"
        val url = LocationServer.composeLocationSearchUrl(YoServer.getLocationServerUrl(), text, language, MAX_RESULTS, "full_search")
        val task = JsonDownloadTask(url)
        searchTask = task
        searchState.value = SearchState.STATE_PROGRESS
        task.onFinishCallback = Task2.FinishCallback {
            // Results from a search that a newer one has replaced are dropped.
            if (searchTask === task) {
                searchTask = null
                onSearchFinish(task)
            }
        }
        task.start()
    }

    private fun onSearchFinish(task: JsonDownloadTask) {
        // A cancelled search changes nothing on screen.
        if (task.isCancelled) return
        if (!task.isSuccess) {
            searchState.value = SearchState.STATE_ERROR
            // Uses the error's message, or the localized "Error" when there is none.
            errorText.fire(task.error?.message ?: Strings.get("Error"))
            return
        }
        // Each element must be a JSON object with a geoname_id, or it is skipped; the title falls
        // back to the id when "value" is missing. A missing array counts as empty.
        val found = task.getJsonArray().orEmpty().mapNotNull { element ->
            val json = element as? JsonObject ?: return@mapNotNull null
            val id = JsonUtils.getString(json, "geoname_id") ?: return@mapNotNull null
            val value = JsonUtils.getString(json, "value") ?: id
            LocationListItem(LocationId.normalizeId(id), value)
        }
        // The list is set even when it is empty, so a search with no results clears the old rows.
        items.value = found
        if (found.isEmpty()) {
            searchState.value = SearchState.STATE_NO_RESULTS
            noResultsText.fire(Strings.get("Nothing found"))
            return
        }
        searchState.value = SearchState.STATE_DEFAULT
        searchResults.fire(found)
    }

    /** Loads the place's info, then selects it (or, when picking, only reports it). */
    fun pick(item: LocationListItem) {
        val id = item.locationId
        // When the info is already cached, no download happens and the pick goes through at once.
        if (LocationInfoCollection.getOrNull(id) != null) {
            onPicked(id)
            return
        }
        // A new pick cancels the previous info download.
        infoTask?.cancel()
        // The server request takes the id without its "gn:" prefix, while the id that is selected
        // and reported keeps it.
        val task = LocationInfoDownloadTask(ServerLocationInfoRequest(id.removePrefix("gn:")))
        infoTask = task
        searchState.value = SearchState.STATE_PROGRESS
        task.onFinishCallback = Task2.FinishCallback {
            // A callback from a download that a later pick replaced is ignored.
            if (infoTask !== task) return@FinishCallback
            infoTask = null
            if (task.isSuccess) {
                onPicked(id)
            } else if (!task.isCancelled) {
                // A failed download shows the error and leaves the screen open.
                searchState.value = SearchState.STATE_ERROR
                errorText.fire(task.error?.message ?: Strings.get("Error"))
            }
        }
        task.start()
    }

    private fun onPicked(id: String) {
        if (!isPickerMode) {
            val manager = YoModel.locationManager
            // In the initial home search the picked id becomes the fixed home, and HOME_ID, not
            // the id itself, is selected.
            if (isInitialHomeSearch) {
                manager.fixedHomeId = id
                manager.selectLocation(HOME_ID, true)
            } else {
                manager.selectLocation(id)
            }
            manager.apply()
        }
        // Runs in picker mode too, so the caller still gets the id through closeRequests.
        finish(id)
    }

    private fun finish(id: String) {
        selectedLocationId = id
        hideKeyboardRequests.fire()
        closeRequests.fire(id)
    }

    companion object {
        private const val LOG_TAG = "LocationSearchViewModel"
        private const val KEY_QUERY = "query"
        /**
         * The id that the manager selects for home, used both by geolocation and by the initial
         * home search.
         */
        private const val HOME_ID = "#home"
        const val MAX_RESULTS = 20
        private const val MENU_PROPERTIES = 0
        /**
         * The shortest trimmed query that is sent to the server.
         */
        const val MIN_QUERY_LENGTH = 2
    }
}
