package organizer

import androidx.lifecycle.ViewModel
import core.Clock
import core.Logger
import access.MigrationRequest
import access.PermissionType
import events.ActionEvent
import events.ActivityResult
import events.DialogEvent
import events.LoadState
import events.LoadingState
import events.PermissionRequest
import events.ToastMessage
import items.CategoryItem
import model.ActionButtonState
import model.CategoryState
import model.CreateLandscapeEvent
import model.CreateLandscapeState
import model.ItemChangeEvent
import model.LandscapeActionsState
import model.LandscapeSectionState
import model.UnlockDialogState
import permission.PermissionGrant
import items.LandscapeItem
import app.services.Services
import app.services.StorageState
import landscape.FileLandscapeRepository
import landscape.FileLandscapeRepository2
import rs.lib.mp.event.Signal
import rs.lib.mp.event.ValueEvent
import rs.lib.mp.json.JsonUtils
import screen.ScreenArgs
import results.ResultCodes
import thumbnail.NativeThumbnailProvider
import valrira.ValriRaFactory
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.options.GeneralOptions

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
    val itemChanged = Signal<ItemChangeEvent>()

    /** The landscape whose actions the toolbar shows (long press), null for none. */
    @JvmField
    val currentSection = ValueEvent<LandscapeSectionState?>(null)

    /** Whether the toolbar shows the current landscape's section rather than the title. */
    @JvmField
    val sectionVisible = ValueEvent(false)

    @JvmField
    val createLandscapeRequest = Signal<CreateLandscapeEvent>()

    @JvmField
    val menuDialog = Signal<DialogEvent>()

    /** A short message for the user. */
    @JvmField
    val messageSignal = Signal<String>()

    /** Open the app's system settings with this request code (storage access was refused for good). */
    @JvmField
    val storageSettingsRequest = Signal<Int>()

    private val createLandscapeState = ValueEvent<CreateLandscapeState?>(CreateLandscapeState())
    private val landscapeActions = ValueEvent(LandscapeActionsState())

    @JvmField
    var onCategoriesChanged: (() -> Unit)? = null

    @JvmField
    var onCategoryStateChanged: ((CategoryState) -> Unit)? = null

    @JvmField
    var onPermissionRequest: ((PermissionRequest) -> Unit)? = null

    @JvmField
    var onActionEvent: ((ActionEvent) -> Unit)? = null

    @JvmField
    var onStorageMigration: ((MigrationRequest) -> Unit)? = null

    var onLoadingChanged: ((LoadingState) -> Unit)? = null
    var onToast: ((ToastMessage) -> Unit)? = null
    var onScrollToCategory: ((Int) -> Unit)? = null
    var onScrollToItem: ((ScrollState) -> Unit)? = null
    var onDialogStateChanged: ((UnlockDialogState) -> Unit)? = null
    var onConfirmDialog: ((DialogEvent) -> Unit)? = null
    var onFooterStateChanged: ((LoadState) -> Unit)? = null

    private var permissionRequest: PermissionRequest? = null
    private var pendingPermissionRequest: PermissionRequest? = null
    private var pendingActionEvent: ActionEvent? = null
    private var isEditingCategory = false
    private var onStorageGranted: (() -> Unit)? = null
    private var isScreenVisible = true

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
        onCategoriesChanged?.invoke()
        onFooterStateChanged?.invoke(LoadState.IDLE)
        scrollToSelected(params.scrollToLandscape ?: selectedLandscapeId, params.scrollToMiddle)
    }

    private fun scrollToSelected(landscapeId: String?, centered: Boolean) {
        if (landscapeId == null) return
        val list = categories.value ?: return
        for (category in list) {
            val index = category.indexOfLandscape(landscapeId)
            if (index < 0) continue
            val state = ScrollState(category.id, index)
            state.scrollCategory = true
            state.centered = centered
            onScrollToItem?.invoke(state)
            return
        }
    }

    fun getCreateLandscapeState(): ValueEvent<CreateLandscapeState?> = createLandscapeState

    fun getLandscapeActions(): ValueEvent<LandscapeActionsState> = landscapeActions

    fun getPermissionRequest(): PermissionRequest = checkNotNull(permissionRequest) { "no permission request" }

    fun getPendingPermissionRequest(): PermissionRequest = checkNotNull(pendingPermissionRequest ?: permissionRequest) { "no permission request" }

    /** Asks the screen for storage access; [onGranted] runs once it is given. */
    fun requestStoragePermission(message: String, onGranted: () -> Unit) {
        val request = PermissionRequest(REQUEST_STORAGE_PERMISSION, arrayOf(PermissionType.STORAGE), message, object : PermissionGrant {
            override fun onResult(grantResults: IntArray) {
                if (grantResults.isNotEmpty() && grantResults[0] == 0) onGranted()
            }
        })
        permissionRequest = request
        onPermissionRequest?.invoke(request)
    }

    // --- the selected landscape's section (long press) ---

    /** A long press shows the landscape's section with its actions in the toolbar. */
    fun handleItemLongClick(position: Int, item: LandscapeItem): Boolean {
        val actions = LandscapeActionsState()
        actions.isVisible = true
        actions.buttons.add(ActionButtonState(ACTION_SHARE, true))
        if (!item.isNative) actions.buttons.add(ActionButtonState(ACTION_CARD, false))
        landscapeActions.value = actions
        sectionVisible.value = true
        currentSection.value = LandscapeSectionState(item, actions)
        return true
    }

    /** The item's second button opens its card. */
    fun handleItemSecondaryClick(item: LandscapeItem) {
        val args = ScreenArgs()
        args.putString("landscapeId", item.landscapeId)
        args.putString("item", item.serialize())
        params.locationId?.let { args.putString("locationId", it) }
        dispatchAction(ActionEvent(REQUEST_CARD, item.landscapeId, args))
    }

    fun onToolbarMenuItemClick(itemId: Int) {
        Logger.info(LOG_TAG, "onToolbarMenuItemClick: $itemId")
        val item = currentSection.value?.getSelectedItem() ?: return
        if (itemId == ACTION_CARD) handleItemSecondaryClick(item)
    }

    fun onActionSelected(action: Int) {
        onToolbarMenuItemClick(action)
    }

    fun onActionsCancelled() {
        hideSection()
    }

    private fun hideSection() {
        sectionVisible.value = false
        currentSection.value = null
    }

    // --- category editing ---

    fun onCategoryEdit() {
        isEditingCategory = true
    }

    fun onCategoryEditDone() {
        isEditingCategory = false
    }

    // --- creating a landscape from a photo ---

    /** The "create landscape" row itself: the dialog that tells how. */
    fun onCreatePrimaryAction() {
        createLandscapeRequest.dispatch(CreateLandscapeEvent(DialogEvent(true)))
    }

    /** Take a photo with the camera. */
    fun onCreateSecondaryAction() {
        if (!params.openCameraEnabled) return
        dispatchAction(ActionEvent(REQUEST_CAMERA))
    }

    /** Pick a photo from the gallery. */
    fun onCreateTertiaryAction() {
        dispatchAction(ActionEvent(REQUEST_PICK_IMAGE))
    }

    /** "Add..." of the user's landscapes: a landscape file is picked, imported and opened. */
    fun onCategoryAdd() {
        // a landscape file is imported into the storage folder where the app keeps one
        withStorage { dispatchAction(ActionEvent(REQUEST_IMPORT_LANDSCAPE)) }
    }

    private fun importLandscape(uri: String) {
        val task = ValriRaFactory.createUriImportTask(uri)
        task.onFinishSignal.addOnceLambda {
            val landscapeId = if (task.isSuccess) task.compute() as String? else null
            if (landscapeId == null) {
                onToast?.invoke(ToastMessage("Error", false))
                return@addOnceLambda
            }
            categories.value = buildCategories()
            onCategoriesChanged?.invoke()
            // the organizer closes showing it
            selectItem(-1, LandscapeItem(CATEGORY_MY, landscapeId))
        }
        task.start()
    }

    fun onCreateLinkClick() {
        onCreatePrimaryAction()
    }

    fun onFooterClick() {
        onCreatePrimaryAction()
    }

    fun onShowcaseDismissed() {
        createLandscapeState.value?.showcaseVisible = false
    }

    /** A photo was picked ([uri]): the photo editor opens on it. */
    fun onPhotoPicked(requestCode: Int, uri: String?) {
        // the photo editor's own answer: its landscape is taken in handleActivityResult
        if (requestCode == REQUEST_PHOTO_EDITOR) return
        if (uri == null) {
            onToast?.invoke(ToastMessage("Error", false))
            return
        }
        openPhotoEditor(uri)
    }

    fun onPhotoTaken(uri: String) {
        openPhotoEditor(uri)
    }

    private fun openPhotoEditor(uri: String) {
        val args = ScreenArgs()
        params.locationId?.let { args.putString("locationId", it) }
        dispatchAction(ActionEvent(REQUEST_PHOTO_EDITOR, uri, args))
    }

    private fun dispatchAction(event: ActionEvent) {
        pendingActionEvent = event
        onActionEvent?.invoke(event)
    }

    fun onActionEventHandled(event: ActionEvent) {
        if (pendingActionEvent === event) pendingActionEvent = null
    }

    /** An activity the organizer opened is back; a landscape it made or changed is selected. */
    fun handleActivityResult(result: ActivityResult) {
        Logger.info(LOG_TAG, "handleActivityResult: requestCode=${result.requestCode}, result=${result.resultCode}")
        if (!result.isOk) return
        if (result.requestCode == REQUEST_IMPORT_LANDSCAPE) {
            result.data?.let { importLandscape(it) }
            return
        }
        val landscapeId = result.args?.getString("landscapeId") ?: return
        onLandscapeChanged(landscapeId)
        if (result.requestCode == REQUEST_PHOTO_EDITOR) {
            // a landscape made from a photo: listed among the user's landscapes, and opened
            categories.value = buildCategories()
            onCategoriesChanged?.invoke()
            val item = categories.value?.firstNotNullOfOrNull { it.findLandscape(landscapeId) } ?: LandscapeItem(CATEGORY_MY, landscapeId)
            // once the screen is through with the result, the organizer closes showing it
            Clock.getMainThread().post { selectItem(-1, item) }
            return
        }
        setLandscapeId(landscapeId)
    }

    /** The card was closed; "open" on it chose its landscape (the card hands its id back as data). */
    fun onLandscapeCardResult(result: ActivityResult) {
        if (result.resultCode == ResultCodes.CANCELED) return
        val landscapeId = result.args?.getString("selectedLandscapeId") ?: result.data
        if (landscapeId == null) {
            // no landscape chosen: the card changed the landscapes (deleted one), they are listed again
            categories.value = buildCategories()
            onCategoriesChanged?.invoke()
            return
        }
        val item = categories.value?.firstNotNullOfOrNull { it.findLandscape(landscapeId) } ?: LandscapeItem("card", landscapeId)
        selectItem(-1, item)
    }

    // --- dialogs, progress, storage ---

    fun onMenuDialogItemSelected(id: Int) {
        Logger.info(LOG_TAG, "onMenuDialogItemSelected: $id")
    }

    /** A surprise of the current landscape was chosen: the organizer closes showing it. */
    fun onSurpriseItemSelected(surpriseId: String) {
        val landscapeId = params.getLandscapeId() ?: return
        val result = LandscapeOrganizerResult(landscapeId, LandscapeOrganizerResult.RESULT_OK)
        result.locationId = params.locationId
        result.isGeoLandscape = params.useGeoLocation
        Logger.info(LOG_TAG, "onSurpriseItemSelected: $surpriseId")
        finish(result)
    }

    fun onConfirmAccepted() {
        onConfirmDialog?.invoke(DialogEvent(false))
    }

    fun onProgressCancelled() {
        onLoadingChanged?.invoke(LoadingState(false))
    }

    /** Storage access came: the landscapes on storage are listed again. */
    fun onStorageReady() {
        if (isStarted) start(params, null)
    }

    fun migrateStorage(granted: Boolean) {
        Logger.info(LOG_TAG, "migrateStorage: granted=$granted")
        val next = onStorageGranted ?: ::onStorageReady
        onStorageGranted = null
        if (granted) next()
    }

    /** Whether the user's landscapes are kept in a storage folder that the user granted. */
    private fun hasStorageFolder(): Boolean = StorageState.isEnabled && Services.landscapeStorage.isAccessible()

    /**
     * Runs [action] where the app keeps no landscapes in a storage folder, or once it has one:
     * the user is asked for the folder first.
     */
    private fun withStorage(action: () -> Unit) {
        if (!StorageState.isEnabled || Services.landscapeStorage.isAccessible()) {
            action()
            return
        }
        onStorageGranted = action
        onStorageMigration?.invoke(MigrationRequest(emptyList()))
    }

    /**
     * "Restore..." of the user's landscapes: the landscape files found in the storage folder (an
     * older version's landscape folder among them) move into the user's landscapes.
     */
    fun onCategoryRestore() {
        withStorage { restoreLandscapes() }
    }

    private fun restoreLandscapes() {
        val uri = GeneralOptions.storageYoWindowFolder ?: return
        val task = ValriRaFactory.createDirImportTask(uri)
        task.onFinishSignal.addOnceLambda { onStorageReady() }
        task.start()
    }

    // --- the screen's life ---

    fun onScreenResumed() {}

    fun onScreenShown() {
        isScreenVisible = true
    }

    fun onScreenHidden() {
        isScreenVisible = false
        hideSection()
    }

    fun onScreenViewDestroyed() {
        onLoadingChanged = null
        onToast = null
        onScrollToCategory = null
        onScrollToItem = null
        onDialogStateChanged = null
        onConfirmDialog = null
        onFooterStateChanged = null
        onCategoriesChanged = null
        onCategoryStateChanged = null
        onPermissionRequest = null
        onActionEvent = null
        onStorageMigration = null
    }

    fun handleConfigurationChange() {
        onCategoriesChanged?.invoke()
    }

    fun onCategoriesScrollStarted() {}

    fun onItemsScrollStarted() {}

    /** A thumbnail was made: the rows are drawn again. */
    fun onThumbnailSignal() {
        onCategoriesChanged?.invoke()
    }

    fun onTestButtonClick() {
        messageSignal.dispatch("Landscapes: " + (categories.value?.sumOf { it.landscapes.size } ?: 0))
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
                itemChanged.dispatch(ItemChangeEvent(category.id, index, item).also { it.updated = true })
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
        // Without "open", a pick only marks the landscape, unless the organizer was opened to choose one.
        if (!params.openEnabled && !params.selectionMode) return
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

    /**
     * Back on the organizer: a category being edited or a landscape section in the toolbar is left
     * first (true, the press is taken); otherwise false, the host closes the organizer.
     */
    fun handleBackPressed(): Boolean {
        if (isEditingCategory) {
            onCategoryEditDone()
            return true
        }
        if (sectionVisible.value == true) {
            hideSection()
            return true
        }
        return false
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
        currentSection.clear()
        createLandscapeRequest.clear()
        menuDialog.clear()
        messageSignal.clear()
        storageSettingsRequest.clear()
        onCategoriesChanged = null
        onCategoryStateChanged = null
        onPermissionRequest = null
        onActionEvent = null
        onStorageMigration = null
        onLoadingChanged = null
        onToast = null
        onScrollToCategory = null
        onScrollToItem = null
        onDialogStateChanged = null
        onConfirmDialog = null
        onFooterStateChanged = null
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
        // the row that makes a landscape of a photo (camera, gallery), where the camera is offered
        if (params.openCameraEnabled) list.add(CategoryItem(CATEGORY_CREATE, "Create landscape"))
        list.add(buildNativeCategory())
        list.add(buildMyCategory())
        buildRecentCategory()?.let { list.add(it) }
        list.add(buildRandomCategory())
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

    /** The user's own landscapes (made from photos), newest first; listed even when there are none, for its actions. */
    private fun buildMyCategory(): CategoryItem {
        val category = CategoryItem(CATEGORY_MY, "My landscapes")
        category.showPhotos = true
        // its actions view offers "Add..." (a landscape file) and, with scoped storage, "Restore..."
        category.isEditable = true
        category.canAdd = true
        category.canRestore = StorageState.isEnabled
        category.landscapes.addAll(loadLandscapeFiles(CATEGORY_MY))
        return category
    }

    /** The landscape files the user imported (picked or handed over), newest first; null when there are none. */
    private fun buildRecentCategory(): CategoryItem? {
        val category = CategoryItem(CATEGORY_RECENT, "Recent")
        category.showPhotos = true
        category.landscapes.addAll(loadLandscapeFiles(CATEGORY_RECENT))
        return if (category.landscapes.isEmpty()) null else category
    }

    /** The storage folder's landscape files of [categoryId] once the user granted one, else the app's own folder's. */
    private fun loadLandscapeFiles(categoryId: String): List<LandscapeItem> {
        val repository = if (hasStorageFolder()) FileLandscapeRepository2(categoryId) else FileLandscapeRepository(categoryId)
        return repository.loadItems()
    }

    /** The random landscape: a new landscape every day, shown with the photo of today's. */
    private fun buildRandomCategory(): CategoryItem {
        val category = CategoryItem(CATEGORY_RANDOM, "Random landscape")
        val item = LandscapeItem(CATEGORY_RANDOM, RANDOM_LANDSCAPE_ID)
        item.info = LandscapeInfoCollection.get(YoModel.landscapeManager.randomController.currentId)
        category.landscapes.add(item)
        return category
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

    companion object {
        private const val LOG_TAG = "LandscapeOrganizerViewModel"
        const val CATEGORY_CREATE = "create_landscape"
        const val CATEGORY_NATIVE = "native"
        const val CATEGORY_MY = "author"
        const val CATEGORY_RECENT = "recent"
        const val CATEGORY_RANDOM = "random"
        const val RANDOM_LANDSCAPE_ID = "#random"
        const val STATE_SELECTED_LANDSCAPE_ID = "state_selectedLandscapeId"

        /* Request codes of the activities the organizer opens (its screen starts them). */
        const val REQUEST_CAMERA = 2
        const val REQUEST_PICK_IMAGE = 4
        const val REQUEST_PHOTO_EDITOR = 9
        const val REQUEST_IMPORT_LANDSCAPE = 11
        const val REQUEST_CARD = 16
        const val REQUEST_STORAGE_PERMISSION = 123

        /* The actions of a landscape's section. */
        const val ACTION_CARD = 1
        const val ACTION_SHARE = 16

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
