/*
 * Drives one landscape card screen. onViewCreated stores the screen arguments, parses the card
 * item from JSON, attaches its LandscapeInfo and starts a manifest load when the manifest is
 * missing; later steps read the card from cardState. The view is driven through lateinit callbacks
 * and ValueEvent fields for the menu, dialogs and card, and the view must assign the callbacks
 * before any method calls them. Menu, dialog, ad and download actions end in sendResult, which
 * merges the original arguments with extra results and hands onFinish a FinishResult carrying one
 * of the ON_FINISH codes. The edited flag changes what back press and finishWithEdits report, and
 * onStop and onCleared cancel a pending manifest task and reset bindingProps.
 */
package app.cover

import ads.AdResult
import ads.AdsUnlocker
import app.viewitem.AuthorCategoryRepository
import app.host.startup.RecentCategoryRepository
import storage.CardItemStorage
import log.Log2
import skyeraser.SkyEraserResult
import landscape.FileLandscapeRepository
import rs.lib.mp.event.ValueEvent
import rs.lib.mp.json.JsonUtils as JsonParser
import rs.lib.mp.task.TaskBase as Task
import screen.ScreenArgs
import organizer.BindingProps
import organizer.LandscapeActions
import i18n.Strings
import i18n.localize
import items.LandscapeItem
import app.flags.MenuState
import events.ActionEvent
import viewmodel.BaseViewModel
import viewmodel.DialogButton
import events.DialogEvent
import viewmodel.FinishResult
import events.LoadingState
import viewmodel.PropertyItem
import viewmodel.ToastEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.ui.BooleanRepo
import yo.lib.mp.model.landscape.ui.LandscapeCheckBox
import yo.lib.mp.model.landscape.ui.LandscapePropertiesUi
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.GeneralOptions

class LandscapeCardViewModel : BaseViewModel() {
    /**
     * These callbacks are lateinit, so any method that calls one before the view assigns it, such
     * as updateUnlockButtons or sendResult, throws UninitializedPropertyAccessException.
     */
    lateinit var onOpenButtonUpdated: (LoadingState) -> Unit
    lateinit var onUnlockButtonUpdated: (LoadingState) -> Unit
    lateinit var onVideoSectionUpdated: (Boolean) -> Unit
    lateinit var onFinish: (FinishResult) -> Unit

    /**
     * Assigned only in onViewCreated. locationId, bindingType, isGeoLocation and sendResult all
     * read it, so they throw if they run before that call.
     */
    private lateinit var args: ScreenArgs
    lateinit var onEditLandscape: (ActionEvent) -> Unit
    lateinit var onShowToast: (ToastEvent) -> Unit
    lateinit var onProgressViewVisibilityChanged: (Boolean) -> Unit
    /**
     * Nullable, unlike the other callbacks, so loadLandscapeInfo can skip it when nothing listens.
     * onCleared sets it back to null.
     */
    var onManifestLoaded: ((Boolean) -> Unit)? = null
    /**
     * Throws when the arguments lack "locationId". updateMenuState reads it to tell whether the
     * card shows the location's current landscape.
     */
    private val locationId: String
        get() = args.getStringOrNull("locationId") ?: throw IllegalStateException("Required value was null.")
    private val locationName: String
        get() = LocationInfoCollection.get(locationId).name
    private val bindingType: Int
        get() = args.getInt("bindingType")
    /**
     * Null until onViewCreated. Most actions return quietly while it is null, but title,
     * isRemoteOrNative, finishWithEdits and requestUnlock throw.
     */
    val cardState = ValueEvent<LandscapeItem?>(null)

    /**
     * If landscape has no properties, will show mock ones
     */
    private var placeholderEnabled = false
    /**
     * Set by switchLandscape and onDeleteConfirmed. It makes onBackPressed send ON_FINISH_SWITCHED
     * and makes finishWithEdits add "edited" to the result.
     */
    private var edited = false
    /**
     * Non-null only while a manifest load runs. loadLandscapeInfo refuses to start a second load
     * until the finish handler or cancelManifestLoad clears it.
     */
    private var manifestTask: Task? = null
    val menuState: ValueEvent<MenuState> = ValueEvent(MenuState(false))
    val title: String
        get() {
            val item = cardState.value ?: throw IllegalStateException("Required value was null.")
            // Branch order matters. A card with hasTitle but a null title gets the generic label,
            // and the "random" label applies only when hasTitle is false.
            return when {
                item.hasTitle -> item.title ?: "Landscape".localize()
                item.category == "random" -> "Random landscape".localize()
                else -> "Landscape".localize()
            }
        }
    val deleteDialogState = ValueEvent<DialogEvent>(DialogEvent(false))
    val skyDialogState = ValueEvent<DialogEvent>(DialogEvent(false))
    var unlockAction : (() -> Unit)? = null
    val bindingProps = BindingProps()
    val landscapeActions: LandscapeActions = LandscapeActions()
    val isGeoLocation: Boolean
        get() = args.getBoolean("isGeoLocation", false)
    val isRemoteOrNative: Boolean
        get() {
            val item = cardState.value ?: throw IllegalStateException("Required value was null.")
            val landscapeId = item.landscapeId
            return LandscapeInfo.isRemote(landscapeId) || LandscapeInfo.isNative(landscapeId)
        }

    /**
     * The UI is rebuilt on every call rather than cached. onLandscapePropertyChanged and
     * buildPropertyList therefore see children in the same order, which keeps indexes matching.
     * Returns null when the card has no info.
     */
    private fun buildPropertiesUi(): LandscapePropertiesUi? {
        val item = cardState.value ?: throw IllegalStateException("Required value was null.")
        val info = item.info ?: return null
        // The placeholder adds six checkboxes, "name 0" to "name 5" with ids "id_0" to "id_5".
        // None of them gets a repo.
        if (placeholderEnabled && info.hasManifest &&info.manifest.propertiesUi == null) {
            val ui = LandscapePropertiesUi()
            val n = 6
            repeat(n) {
                val property = LandscapeCheckBox()
                property.label = "name $it"
                property.default = false
                property.id = "id_$it"
                ui.children.add(property)
            }
            return ui
        }
        if (info.hasManifest) {
            // A "picture" manifest must not carry its own propertiesUi, or check throws
            // IllegalStateException. A water toggle is built in its place.
            if (info.manifest.type == "picture") {
                check(info.manifest.propertiesUi == null)
                return buildWaterPropertiesUi(info)
            }
            return info.manifest.propertiesUi
        }
        return null
    }

    /**
     * Returns a one-checkbox UI for the first view that has water, or null when no view does. The
     * checkbox reads and writes the app-wide GeneralOptions setting, not per-landscape state.
     */
    private fun buildWaterPropertiesUi(info: LandscapeInfo): LandscapePropertiesUi? {
        for (view in info.manifest.views) {
            view.water ?: continue
            val ui = LandscapePropertiesUi()
            val property = LandscapeCheckBox()
            property.id = "water"
            property.label = "Water".localize()
            property.repo = object : BooleanRepo {
                override var value: Boolean
                    get() = GeneralOptions.toShowWaterInPhotoLandscapes
                    set(value) { GeneralOptions.toShowWaterInPhotoLandscapes = value }
            }
            ui.children.add(property)
            return ui
        }
        return null
    }

    /**
     * Completion callback for startDownload. On success it persists the card and closes with
     * ON_FINISH_CARD_UPDATED; on failure it shows a toast and the screen stays open. A null card
     * on success only hides the progress view.
     */
    private fun handleActionResult(success: Boolean) {
        onProgressViewVisibilityChanged(false)
        if (success) {
            val item = cardState.value ?: return
            CardItemStorage.save(item)
            sendResult(ON_FINISH_CARD_UPDATED)
        } else {
            onShowToast(ToastEvent("Error".localize(), false))
        }
    }

    /**
     * Called from landscapeActions.textSignal. A different id closes the screen as switched. The
     * same id rebuilds the card as an "author" item from the collection, and throws if the id is
     * not there. edited is set even when the card is null.
     */
    private fun switchLandscape(id: String) {
        edited = true
        val item = cardState.value ?: return
        if (item.landscapeId != id) {
            sendResult(ON_FINISH_SWITCHED)
        } else {
            val info = LandscapeInfoCollection.get(id) ?: throw IllegalStateException("Required value was null.")
            val newItem = FileLandscapeRepository.createItemForLandscape("author", info)
            cardState.value = newItem
        }
    }

    /**
     * Result codes 6, 2 and 5 return without unlocking or finishing. Any other code unlocks
     * according to isSuccess, then exits the viewer, adding "landscape_unlocked" only on success.
     */
    fun onRewardedVideoFinish(result: AdResult) {
        Log2.debug("onRewardedVideoFinish(), result=${result.code}")
        if (result.code == 6 || result.code == 2 || result.code == 5) return
        AdsUnlocker.unlockLandscape(requireLandscapeInfo(), result.isSuccess)
        finishWithEdits(result.isSuccess)
    }

    fun onSurpriseSelected(surpriseId: String) {
        // This local args shadows the screen arguments field. sendResult merges it over the screen
        // arguments, adding "surprise_id".
        val args = ScreenArgs()
        args.putString("surprise_id", surpriseId)
        sendResult(ON_FINISH_SELECT_SURPRISE, args)
    }

    private fun showDeleteDialog() {
        val item = cardState.value ?: return
        // The view observes deleteDialogState. onDeleteConfirmed hides the dialog again.
        deleteDialogState.value = DialogEvent(true).also {
            it.message = Strings.format("Delete landscape \"{0}\"?", item.title)
        }
    }

    /** "Yes" to the delete question: the landscape's file goes, and the card closes as edited. */
    fun onDeleteConfirmed() {
        // The dialog is hidden first, so it closes even when the card is missing or the deletion
        // fails.
        deleteDialogState.value = DialogEvent(false)
        val item = cardState.value ?: return
        if (!FileLandscapeRepository.deleteLandscape(item)) {
            onShowToast(ToastEvent("Error".localize(), false))
            return
        }
        edited = true
        sendResult(ON_FINISH_SWITCHED)
    }

    /**
     * Valid only for "author" cards; check throws otherwise. If the default view was not
     * auto-masked, it goes straight to manual sky cutting. Otherwise it shows two buttons whose
     * ids come back through onMenuAction.
     */
    private fun showSkyDialog() {
        val item = cardState.value ?: return
        check(item.category == "author")
        val info = item.info ?: return
        if (!info.defaultView.manifest.wasSkyAutoMasked) {
            landscapeActions.cutSkyYourself(item)
        } else {
            skyDialogState.value = DialogEvent(true).also {
                it.actions = arrayOf(
                    DialogButton(268435456, "Cut the sky yourself".localize()),
                    DialogButton(16777216, MenuState.actionTitle(16777216)),
                )
            }
        }
    }

    /**
     * Exits with ON_FINISH_EXIT_VIEWER and the card's landscape id. The "edited" and
     * "landscape_unlocked" keys are written only when true and never as false.
     */
    private fun finishWithEdits(unlocked: Boolean = false) {
        val result = ScreenArgs()
        if (edited) {
            result.putBoolean("edited", true)
        }
        if (unlocked) {
            result.putBoolean("landscape_unlocked", true)
        }
        val item = cardState.value ?: throw IllegalStateException("Required value was null.")
        sendResult(ON_FINISH_EXIT_VIEWER, result, item.landscapeId)
    }

    /**
     * The result starts from the screen arguments and then adds the extra args. Binding properties
     * are attached only for a geo location with binding enabled.
     */
    private fun sendResult(capabilityCode: Int, args: ScreenArgs? = null, landscapeId: String? = null) {
        Log2.info("LandscapeOrganizer::LandscapeCardViewModel", "done: code=$capabilityCode, uri=$landscapeId")
        val result = ScreenArgs()
        result.putAll(this.args)
        args?.let { result.putAll(it) }
        if (isGeoLocation && bindingProps.enabled) {
            result.putValue("bindingPropItem", bindingProps.toScreenArgs())
        }
        onFinish(FinishResult(capabilityCode, result, landscapeId))
    }

    /**
     * The Open and Unlock buttons always take opposite visibility, keyed on locked. The video
     * section is also hidden once the item is unlocked. Example: a free license with locked and
     * unlocked both true shows Unlock and hides the video section.
     */
    private fun updateUnlockButtons() {
        val licenseManager = YoModel.licenseManager
        val item = cardState.value ?: return
        val hasDemoMode = licenseManager.isFree
        val locked = hasDemoMode && item.locked
        onOpenButtonUpdated(LoadingState(!locked, "Open".localize()))
        onUnlockButtonUpdated(LoadingState(locked, "Unlock landscape".localize()))
        val showUnlock = licenseManager.isFree && item.locked && !item.unlocked
        onVideoSectionUpdated(showUnlock)
    }

    /**
     * After this, a later loadLandscapeInfo starts a fresh task.
     */
    fun onStop() {
        bindingProps.reset()
        cancelManifestLoad()
    }

    private fun requireLandscapeInfo(): LandscapeInfo {
        val item = cardState.value
        return item?.info ?: throw IllegalStateException("Required value was null.")
    }

    // Menu flags are the action ids handled in onActionClick() and onMenuAction()
    private fun updateMenuState() {
        val item = cardState.value ?: return
        val isGaleryMode = item.category == "author"
        val isRecent = item.category == "recent"
        val menuState = MenuState(true)
        // Flag 2 is set only when the card is the landscape currently resolved for this location
        // and its manifest has a non-empty surprise menu.
        val isCurrentLandscape = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId) == item.landscapeId
        if (isCurrentLandscape) {
            val info: LandscapeInfo? = LandscapeInfoCollection.get(item.landscapeId)
            var manifest: LandscapeManifest? = null
            if (info != null) {
                if (info.hasManifest) {
                    manifest = info.manifest
                }
                if (manifest != null) {
                    val surpriseMenuUi = manifest.surpriseMenuUi
                    if (surpriseMenuUi != null && surpriseMenuUi.children.isNotEmpty()) {
                        menuState.setFlag(2, true)
                    }
                }
            }
        }
        // Flag 16 is on for every category except "author". Flag 4096, the delete action in
        // onActionClick, is on for "recent" and "author".
        menuState.setFlag(16, !isGaleryMode)
        if (isRecent || isGaleryMode) {
            menuState.setFlag(4096, true)
        }
        if (isGaleryMode) {
            val info = item.info
            // For author cards, a default view that wants sky hides 1048576 (the sky eraser
            // action). Flag 268435456 opens the sky dialog, and 65536 (share) and 1 (open) are
            // cleared.
            if (info != null && info.hasManifest && info.defaultView.manifest.wantSky) {
                menuState.resetFlag(1048576)
            }
            menuState.setFlag(268435456, true)
            menuState.resetFlag(65536)
            menuState.resetFlag(1)
        }
        this.menuState.value = menuState
    }

    private fun cancelManifestLoad() {
        // Removes the finish listeners before cancelling and forgets the task, so
        // loadLandscapeInfo can start again.
        manifestTask?.let {
            it.onFinishSignal.clear2()
            it.cancel()
            manifestTask = null
        }
    }
    /**
     * The arguments must hold the card as JSON under "item". The info looked up from the
     * collection may be null.
     */
    fun onViewCreated(args: ScreenArgs) {
        this.args = args
        val item = args.getString("item")
        cardState.value = LandscapeItem.fromJson(JsonParser.parse(item)).also { it.info = LandscapeInfoCollection.get(it.landscapeId) }
        val value = cardState.value
        if (value == null) {
            return
        }
        Log2.info("LandscapeOrganizer::LandscapeCardViewModel", "onViewCreated: $value")
        updateMenuState()
        // A manifest load starts only when the manifest is missing and the landscape is not
        // native. A native landscape without a manifest returns here, before the action signals
        // are wired.
        if (value.info?.hasManifest != true) {
            if (LandscapeInfo.isNative(value.landscapeId)) {
                return
            }
            loadLandscapeInfo()
        }

        landscapeActions.actionSignal.addLambda {
            onEditLandscape(it ?: throw IllegalStateException("Required value was null."))
        }
        landscapeActions.textSignal.addLambda {
            switchLandscape(it ?: throw IllegalStateException("Required value was null."))
        }
    }

    /**
     * With a free license and a locked card, it delegates to unlockAction and does nothing if that
     * is unset. Otherwise it exits the viewer through finishWithEdits.
     */
    fun requestUnlock() {
        val licenceManager = YoModel.licenseManager
        val item = cardState.value ?: throw IllegalStateException("Required value was null.")
        if (licenceManager.isFree && item.locked) {
            unlockAction?.invoke()
        } else {
            finishWithEdits()
        }
    }

    /**
     * Cancels the load and disposes of the action signals, then drops the externally set callbacks
     * so they are not invoked later.
     */
    override fun onCleared() {
        deleteDialogState.clear2()
        skyDialogState.clear2()
        landscapeActions.dispose()
        cancelManifestLoad()
        bindingProps.reset()
        unlockAction = null
        onManifestLoaded = null
    }

    fun startDownload() {
        // The progress view is shown before the null check, so a null card leaves it visible.
        // Categories other than "author" and "recent" throw.
        onProgressViewVisibilityChanged(true)
        val item = cardState.value ?: return
        when (item.category) {
            "author" -> {
                AuthorCategoryRepository.loadItem(item) {
                    handleActionResult(it)
                }
            }

            "recent" -> {
                RecentCategoryRepository.loadItem(item) {
                    handleActionResult(it)
                }
            }

            else -> {
                throw IllegalStateException("Not implemented")
            }
        }
    }

    /**
     * Allows at most one load at a time. If the info is already loaded, it reports true at once
     * without starting a task.
     */
    fun loadLandscapeInfo() {
        if (manifestTask != null) {
            Log2.warn("LandscapeOrganizer::LandscapeCardViewModel", "loadLandscapeInfo: manifest already loading ...")
            return
        }
        val item = cardState.value ?: return
        if (item.isInfoLoaded()) {
            onManifestLoaded?.invoke(true)
            return
        }
        Log2.info("LandscapeOrganizer::LandscapeCardViewModel", "loadLandscapeInfo")
        val task = LandscapeManifestLoadTask(item.landscapeId)
        // On success it fills in missing info, refreshes the menu and reassigns cardState.
        // onManifestLoaded receives the task's success either way, and the task reference is
        // cleared.
        task.onFinishSignal.addOnceLambda {
            if (task.isSuccess) {
                Log2.info("LandscapeOrganizer::LandscapeCardViewModel", "manifest loaded=${task.isSuccess}")
                val info = LandscapeInfoCollection.get(item.landscapeId)
                if (info != null) {
                    if (item.info == null) {
                        item.info = info
                    }
                    updateMenuState()
                    cardState.value = item
                }
            }
            onManifestLoaded?.invoke(task.isSuccess)
            manifestTask = null
        }
        manifestTask = task
        task.start()
    }

    /**
     * Copies the screen arguments into bindingProps before load. locationName throws if
     * "locationId" is absent.
     */
    fun updateBindingProps() {
        bindingProps.isGeoLocation = isGeoLocation
        bindingProps.locationName = locationName
        bindingProps.bindingType = bindingType
        bindingProps.load()
    }

    /**
     * Ids match the menu flags set in updateMenuState. Unknown ids are ignored.
     */
    fun onActionClick(id: Int) {
        val item = cardState.value ?: return
        when (id) {
            1 -> {
                landscapeActions.openLandscape(item)
            }

            4096 -> {
                showDeleteDialog()
            }

            65536 -> {
                landscapeActions.share(item)
            }

            1048576 -> {
                landscapeActions.showSkyEraser(item)
            }

            268435456 -> {
                showSkyDialog()
            }

            else -> {

            }
        }
    }

    /**
     * Ids come from the sky dialog buttons built in showSkyDialog. Others are ignored.
     */
    fun onMenuAction(id: Int) {
        val item = cardState.value ?: return
        when (id) {
            268435456 -> {
                landscapeActions.cutSkyYourself(item)
            }

            16777216 -> {
                landscapeActions.eraseSky(item)
            }

            else -> {

            }
        }
    }

    fun onSkyEraserResult(result: SkyEraserResult) {
        landscapeActions.applySkyEraserResult(result)
    }

    fun onResume() {
        updateUnlockButtons()
    }
    /**
     * Returns true only after sending a result. edited takes priority; a pending binding with
     * binding enabled comes next.
     */
    fun onBackPressed(): Boolean {
        if (edited) {
            sendResult(ON_FINISH_SWITCHED)
            return true
        }
        val item = cardState.value ?: return false
        if (item.isBindingPending && bindingProps.enabled) {
            sendResult(ON_FINISH_EXIT_VIEWER)
            return true
        }
        return false
    }

    /**
     * index is PropertyItem.index from buildPropertyList, meaning the position among all children.
     * The cast throws if that child is not a checkbox.
     */
    fun onLandscapePropertyChanged(index: Int, checked: Boolean) {
        val properties = buildPropertiesUi() ?: return
        val property = properties.children[index] as LandscapeCheckBox
        val repo = property.repo ?: throw IllegalStateException("Required value was null.")
        repo.value = checked
        Log2.info("LandscapeOrganizer::LandscapeCardViewModel", "onLandscapePropertyChanged: ${property.id} -> $checked")
    }

    fun onUnlockPressed() {
        requestUnlock()
    }

    fun onUnlockAgain() {
        requestUnlock()
    }

    fun onUnlockRequested() {
        requestUnlock()
    }

    fun onLicenseChanged() {
        updateUnlockButtons()
    }

    /**
     * Children that are not checkboxes are skipped, but index keeps their position so
     * onLandscapePropertyChanged maps back correctly.
     */
    fun buildPropertyList(): List<PropertyItem> {
        val ui = buildPropertiesUi() ?: return kotlin.collections.emptyList()

        val items = ArrayList<PropertyItem>()
        for ((index, item) in ui.children.withIndex()) {
            if (item is LandscapeCheckBox) {
                val repo = item.repo ?: throw IllegalStateException("Required value was null.")
                val value = repo.value
                items.add(PropertyItem().apply {
                    this.index = index
                    checked = value
                    label = item.label.localize()
                })
            }
        }
        return items
    }

    /**
     * Codes passed to onFinish through FinishResult to tell the caller how the card closed.
     */
    companion object {
        const val ON_FINISH_CARD_UPDATED = 12
        const val ON_FINISH_SWITCHED = 13
        const val ON_FINISH_SELECT_SURPRISE = 14
        const val ON_FINISH_EXIT_VIEWER = 10
    }
}
