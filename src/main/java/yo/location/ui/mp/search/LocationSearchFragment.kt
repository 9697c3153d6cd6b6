/*
 * Runs the location search screen by inflating a layout that holds a LocationSearchView and
 * connecting it in both directions to LocationSearchViewModel: view events become view model
 * calls, and view model signals become view updates. Fragment arguments select the mode (initial
 * home search, picker, personalized-ads flag, custom layout) and are copied into the view model in
 * onCreate, before any view exists. onViewCreated registers the view callbacks first, then the
 * view model listeners, then restores saved state and calls onViewReady, so state emitted from
 * that point on reaches listeners that are already registered. Swipe-to-delete, drag reordering,
 * undo snackbars, item menus and the properties activity result all pass through the view model,
 * and onDestroyView removes these connections.
 */
package yo.location.ui.mp.search

import ui.BaseFragment
import config.FeatureFlags
import res.BoolIds as Bools
import res.LayoutIds
import res.ViewIds
import collections.CollectionUtils
import core.Logger
import list.ItemTouchCallback
import yo.host.ui.landscape.ViewModelFactory
import app.device.fillBundle
import app.device.getRequiredString
import app.device.isLollipopOrLater
import app.device.toMap
import app.device.DeviceUtils
import app.device.DimensionUtils
import device.VoiceUtils
import app.flags.LocationMenuController
import app.location.properties.LocationPropertiesActivity
import app.location.properties.LocationResult
import events.ActionEvent
import app.bridge.ErrorReporter
import log.Log2
import rs.lib.mp.event.Signal
import rs.lib.mp.event.toEventListener
import splash.SplashOverlay
import i18n.Strings
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.options.UiOptions
import yo.location.ui.mp.search.view.LocationSearchView
import yo.location.ui.mp.search.state.SearchState
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.ItemTouchHelper
import com.google.android.material.snackbar.Snackbar
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

class LocationSearchFragment : BaseFragment() {

    private var snackbar: Snackbar? = null
    /**
     * Starts at 0, which is Configuration.ORIENTATION_UNDEFINED. The first onConfigurationChanged
     * with a real orientation therefore counts as a change, unless a touch has already set this
     * field through touchListener.
     */
    private var orientation: Int = 0
    private var itemTouchHelper: ItemTouchHelper? = null
    private var itemTouchCallback: ItemTouchCallback? = null
    private lateinit var rootView: View
    private var initialOrientation: Int = 0
    /**
     * Mirrors the search view's keyboard state. It is seeded from UiOptions in onViewCreated and
     * updated by the keyboard state listener in bindSearchViewCallbacks.
     */
    private var keyboardVisible: Boolean = false
    /**
     * The fragment's only public signal. It fires when a non-tablet device rotates back to
     * portrait (see onOrientationChangedTo), and onDestroyView clears its listeners.
     */
    val dispatcher = Signal()
    private lateinit var viewModel: LocationSearchViewModel
    /**
     * A reused buffer: touchListener fills it with getGlobalVisibleRect, and isOutsideTouch then
     * reads it during the same touch.
     */
    private val visibleRect = Rect()
    private val itemController = LocationMenuController()
    private var logTag = ""

    init {
        logTag = "LocationSearchFragment"
        // The view model is built in the constructor, so it already exists when onCreate and
        // onViewCreated use it. The two SDK flags are computed only once, here.
        this.viewModel = LocationSearchViewModel().apply {
            val sdk = android.os.Build.VERSION.SDK_INT
            isMarshmallowOrLater = sdk >= android.os.Build.VERSION_CODES.M
            isROrLater = sdk >= android.os.Build.VERSION_CODES.R
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.factory = ViewModelFactory.create()
        Logger.info(logTag, "onCreate: isInitialHomeSearch=${isInitialHomeSearch()}")
        // These argument-derived flags reach the view model before the view is created, so
        // onViewReady can rely on them later.
        viewModel.isInitialHomeSearch = isInitialHomeSearch()
        viewModel.isPickerMode = isPickerMode()
    }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Logger.info(logTag, "doCreateView")
        // getCustomLayout returns 0 when the argument is absent. A positive value is only set by
        // newPickerInstance and replaces the default search layout.
        val layoutId = if (getCustomLayout() > 0) getCustomLayout() else LayoutIds.searchLayout
        return inflater.inflate(layoutId, container, false).also {
            // Every getSearchViewOrThrow call looks up the search view inside rootView, so none of
            // them may run before this assignment.
            rootView = it
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Logger.info(logTag, "onViewCreated")

        if (requireContext().isLollipopOrLater) {
            // Pads the top and bottom by the larger of the system bar and display cutout insets,
            // keeping the left and right padding. The insets are returned unconsumed.
            ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
                val systemInsets = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            or WindowInsetsCompat.Type.displayCutout()
                )
                view.setPadding(
                    view.getPaddingLeft(), systemInsets.top,
                    view.getPaddingRight(), systemInsets.bottom
                )
                insets
            }
        }

        val tablet = resources.getBoolean(Bools.isTablet)
        initialOrientation = resources.configuration.orientation
        val landscape = initialOrientation == Configuration.ORIENTATION_LANDSCAPE
        // On tablets, or when the screen opens in landscape, the search view is fixed at 420dp
        // wide; a portrait phone keeps the layout's own width.
        if (tablet || landscape) {
            val layoutParams = getSearchViewOrThrow().layoutParams
            layoutParams.width = DimensionUtils.dpToPx(requireContext(), 420)
            getSearchViewOrThrow().setLayoutParams(layoutParams)
        }

        rootView.setOnTouchListener(touchListener)
        // Order matters here: the view is initialized and its events are bound before the view
        // model listeners are attached and the view model starts emitting.
        bindSearchViewCallbacks()
        bindViewModel()

        // Keyboard visibility is kept in UiOptions, so the screen reopens with the keyboard in the
        // same state as last time.
        keyboardVisible = UiOptions.Hud.locationSearchController.isKeyboardVisible()
        viewModel.setKeyboardVisible(keyboardVisible)

        // Restore ViewModel state from saved instance state.
        if (savedInstanceState != null) {
            // toMap turns the Bundle back into the map that saveState filled and fillBundle stored
            // in onSaveInstanceState.
            viewModel.restoreState(savedInstanceState.toMap())
        }

        viewModel.onViewReady()
        getSearchViewOrThrow().focusEditor(true)

        if (keyboardVisible) getSearchViewOrThrow().showKeyboard()

        // If initial home search and geolocation is disabled — configure search view with geolocation options.
        if (isInitialHomeSearch() && !getLocationManager().isGeoLocationEnabled) {
            // Runs after restore and onViewReady, so this state overrides any state they set when
            // geolocation is off during the initial home search.
            getSearchViewOrThrow().setState(SearchState.STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION)
        }

        rootView.visibility = View.VISIBLE

        val splashOverlay = SplashOverlay(getLoadingOverlay())
        splashOverlay.setDuration(300L)
        splashOverlay.start()
    }

    /**
     * Dismisses the undo snackbar and the item menu so neither outlives a stopped screen. Clearing
     * snackbar means the next showUndoSnackbar finds no previous snackbar.
     */
    override fun onStop() {
        snackbar?.dismiss()
        snackbar = null
        itemController.dismiss()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        viewModel.onFragmentResumed()
    }

    /**
     * Teardown order: the view model is told first and its state cleared, then the touch listener,
     * the search view and the dispatcher's listeners are released.
     */
    override fun onDestroyView() {
        Logger.info(logTag, "onDestroyView")
        viewModel.onViewDestroyed()
        viewModel.clearState()
        itemController.clearSelection()
        rootView.setOnTouchListener(null)
        getSearchViewOrThrow().release()
        dispatcher.clear()
        super.onDestroyView()
    }

    /**
     * The view model writes its state into a plain map, which fillBundle then copies into
     * outState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        val data = mutableMapOf<String, Any?>()
        viewModel.saveState(data)
        fillBundle(data, outState)
    }

    override fun onBackPressed(): Boolean {
        // Returns the view model's answer on whether it handled back.
        return viewModel.onBackClick()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val tablet = resources.getBoolean(Bools.isTablet)
        val newOrientation = resources.configuration.orientation
        // Applies only to non-tablets. Example: a phone rotated from portrait (1) to landscape (2)
        // gets a 420dp search view, and onOrientationChangedTo returns early. Rotating back (2 to
        // 1) leaves the width unchanged but fires dispatcher.
        if (!tablet && orientation != newOrientation) {
            if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                val layoutParams = getSearchViewOrThrow().layoutParams
                layoutParams.width = DimensionUtils.dpToPx(requireContext(), 420)
                getSearchViewOrThrow().setLayoutParams(layoutParams)
            }
            onOrientationChangedTo(newOrientation)
        }
        // Recorded on every change, tablets included, so the next comparison uses the latest
        // orientation.
        orientation = newOrientation
    }

    private fun bindViewModel() {
        // Stores the fragment's keyboardVisible field, which the search view's keyboard state
        // signal maintains, rather than the value carried by the signal.
        viewModel.keyboardVisible.addLambda {
            UiOptions.Hud.locationSearchController.setKeyboardVisible(keyboardVisible)
        }
        // Null emissions are ignored here and in most listeners below; errorText and hintText are
        // exceptions and forward null as well.
        viewModel.items.addLambda { items ->
            if (items != null) getSearchViewOrThrow().showItems(items)
        }
        viewModel.itemAdded.addLambda { item ->
            if (item != null) getSearchViewOrThrow().onItemInserted(item)
        }
        viewModel.searchViewOffset.addLambda { index ->
            if (index != null) applySearchViewOffset(index)
        }
        viewModel.itemRemoved.addLambda { index ->
            if (index != null) getSearchViewOrThrow().onItemRemoved(index)
        }
        // The change holds two positions: index 0 is the source and index 1 is the destination.
        viewModel.itemMoved.addLambda { change ->
            if (change != null) getSearchViewOrThrow().onItemMoved(change[0], change[1])
        }
        viewModel.itemSwapped.addLambda { change ->
            if (change != null) getSearchViewOrThrow().swapItems(change[0], change[1])
        }
        viewModel.searchState.addLambda { state ->
            if (state != null) getSearchViewOrThrow().setState(state)
        }
        viewModel.noResultsText.addLambda { text ->
            if (text != null) getSearchViewOrThrow().showNoResults(text)
        }
        viewModel.searchResults.addLambda { items ->
            getSearchViewOrThrow().setState(SearchState.STATE_DEFAULT)
            if (items != null) getSearchViewOrThrow().showItems(CollectionUtils.copyList(items))
        }
        viewModel.errorText.addLambda { text ->
            getSearchViewOrThrow().showError(text)
        }
        viewModel.hintText.addLambda { text ->
            getSearchViewOrThrow().showHint(text)
        }
        viewModel.searchReset.addLambda {
            getSearchViewOrThrow().resetSearch()
        }
        viewModel.showKeyboardRequests.addLambda {
            getSearchViewOrThrow().showKeyboard()
        }
        viewModel.hideKeyboardRequests.addLambda {
            getSearchViewOrThrow().hideKeyboard(true)
        }
        viewModel.modelEvents.addLambda { action ->
            if (action != null) handleModelEventInternal(action)
        }
        // Any permission request from the view model shows a PermissionDialog attached to this
        // fragment and its activity.
        viewModel.permissionRequests.addLambda {
            showPermissionDialog()
        }
        viewModel.queryText.addLambda { text ->
            if (text != null) getSearchViewOrThrow().setText(text)
        }
        // The picked place is selected by the view model; the screen then closes (a picker's activity reads the view model).
        viewModel.closeRequests.addLambda { if (!isPickerMode() && isAdded) parentFragmentManager.popBackStack() }
        viewModel.menuRequests.addLambda { item -> showItemMenu(item) }
        // The properties screen answers with REQUEST_PROPERTIES; onActivityResult turns that
        // answer into a LocationResult for the view model.
        viewModel.propertiesRequests.addLambda { locationId ->
            startActivityForResult(LocationPropertiesActivity.createIntent(requireContext(), locationId), REQUEST_PROPERTIES)
        }
        // A removal reported by the view model removes the row and offers undo through
        // showUndoSnackbar.
        viewModel.setOnItemRemoved { position, item -> showUndoSnackbar(position, item) }
    }

    private fun bindSearchViewCallbacks() {
        // Set before initialize, so the flag is already in place when the view initializes.
        getSearchViewOrThrow().setPersonalizedAdsEnabled(isGdprEnabled())
        // Initialization runs only for a search view that is not yet initialized.
        if (!getSearchViewOrThrow().isInitialized()) {
            getSearchViewOrThrow().initialize()
        }
        getSearchViewOrThrow().getKeyboardState().addLambda { visible ->
            if (visible != null) keyboardVisible = visible
        }
        getSearchViewOrThrow().locationClicks.add2(toEventListener { viewModel.onLocationClick() })
        getSearchViewOrThrow().backClicks.addLambda { viewModel.onBackClick() }
        getSearchViewOrThrow().queryChanges.addLambda { query ->
            if (query != null) viewModel.onQueryChanged(query)
        }
        getSearchViewOrThrow().resetEvents.addLambda { viewModel.onResetClick() }
        getSearchViewOrThrow().voiceClicks.addLambda { viewModel.onVoiceClick() }
        // Voice availability is checked once per view creation and applied at the end of this
        // method, after the listeners are registered.
        val voiceEnabled = VoiceUtils.isAvailable(activity)

        val searchViewItemCallback = getSearchViewOrThrow().getSearchViewItemCallback()
        searchViewItemCallback.itemClicked.addLambda { kotlinItem ->
            viewModel.onItemClick(kotlinItem as LocationListItem)
        }
        // Registers a one-shot UndoItemListener before calling onItemSelected, so the swipe event
        // the view model raises for this item reaches that listener. A null event makes
        // checkNotNull throw.
        searchViewItemCallback.itemSelected.addLambda { swipeEvent ->
            checkNotNull(swipeEvent)
            val item = swipeEvent.item
            viewModel.itemSwipeEvents.addOnce(UndoItemListener(this, swipeEvent))
            viewModel.onItemSelected(item as LocationListItem)
        }
        searchViewItemCallback.itemTapped.addLambda { kotlinItem ->
            if (kotlinItem != null) viewModel.onItemTap(kotlinItem)
        }
        searchViewItemCallback.itemDeleted.addLambda { kotlinItem ->
            if (kotlinItem != null) viewModel.onItemDelete(kotlinItem)
        }
        getSearchViewOrThrow().retryClicks.addLambda { viewModel.onRetryClick() }
        getSearchViewOrThrow().setVoiceEnabled(voiceEnabled)

        // The callback connects the RecyclerView drag and swipe gestures to the view model; the
        // resulting helper is attached to the search view at the end of this method.
        itemTouchCallback = ItemTouchCallback().also {
            itemTouchHelper = ItemTouchHelper(it)
            it.setOnMoveListener { fromPosition, toPosition ->
                viewModel.onItemMoved(fromPosition, toPosition)
            }
            it.setOnSwipeListener { position ->
                val items = viewModel.items.value
                Logger.info(logTag, "onItemSwipe: list items=${viewModel.items.value}")
                // Example: with 3 items, swiping position 3 is past the last index (2). The search
                // state ordinal, the view's item count and the list size are recorded in
                // ErrorReporter, and the swipe is still passed to onItemSwiped.
                if (position > items.size - 1) {
                    ErrorReporter.Companion.apply {
                        putValue("searchState", viewModel.searchState.value.ordinal)
                        putValue("searchViewItemsCount", getSearchViewOrThrow().itemCount)
                        putValue("listItemCount", viewModel.items.value.size)
                    }
                }
                viewModel.onItemSwiped(position)
            }
        }
        getSearchViewOrThrow().setItemTouchHelper(checkNotNull(itemTouchHelper))
    }

    /**
     * Replaces any visible undo snackbar, removes the row at adapterPosition from the view, and
     * hides the keyboard.
     */
    private fun showUndoSnackbar(adapterPosition: Int, kotlinItem: LocationListItem) {
        val hadVisibleSnackbar = snackbar != null
        snackbar?.dismiss()
        snackbar = null
        Logger.info(logTag, "showSnackbar: ${kotlinItem.title}, previous visible ${hadVisibleSnackbar}")
        getSearchViewOrThrow().onItemRemoved(adapterPosition)
        val keyboardVisible = getSearchViewOrThrow().getKeyboardState().value
        getSearchViewOrThrow().hideKeyboard(true)
        // Writes the keyboard state read before hiding back into the field, after hideKeyboard has
        // run.
        this.keyboardVisible = keyboardVisible
        val callback: Snackbar.Callback = object : Snackbar.Callback() {
            private var handled = false
            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                // DISMISS_EVENT_ACTION means the Undo action was pressed; every other dismissal is
                // a timeout, a swipe or a replacement.
                val cancelled = event == Snackbar.Callback.DISMISS_EVENT_ACTION
                Logger.info(logTag, "showSnackbar: dismiss for ${kotlinItem.title}, cancelled $cancelled, event=$event")
                // Cleared on every dismissal, so a later showUndoSnackbar only dismisses a
                // snackbar that is still showing.
                snackbar = null
                if (cancelled) return
                if (handled) return
                handled = true
            }

            override fun onShown(transientBottomBar: Snackbar?) {
                Logger.info(logTag, "showSnackbar: shown ${kotlinItem.title}")
                snackbar = transientBottomBar
            }
        }
        snackbar = Snackbar.make(getSearchViewOrThrow(), Strings.localize("Delete"), Snackbar.LENGTH_SHORT).apply {
            // Undo gives the same position and item back to the view model, which restores the
            // item at that place.
            setAction(Strings.localize("Undo")) { viewModel.restoreItem(adapterPosition, kotlinItem) }
            addCallback(callback)
            show()
        }
    }

    private fun getLoadingOverlay(): View = rootView.findViewById(ViewIds.loadingOverlay)

    /**
     * With no arguments at all, every flag below reads as false and the custom layout reads as 0.
     */
    private fun isGdprEnabled(): Boolean = arguments?.getBoolean(ARG_GDPR_ENABLED) ?: false

    private fun isInitialHomeSearch(): Boolean = arguments?.getBoolean(ARG_INITIAL_HOME_SEARCH) ?: false

    private fun isPickerMode(): Boolean = arguments?.getBoolean(ARG_IS_PICKER_MODE) ?: false

    /**
     * Reads the same key that ARG_CUSTOM_LAYOUT holds and newPickerInstance writes.
     */
    private fun getCustomLayout(): Int = arguments?.getInt("custom_layout", 0) ?: 0

    /**
     * Looks the view up in rootView on every call rather than caching it.
     */
    private fun getSearchViewOrThrow(): LocationSearchView = rootView.findViewById(ViewIds.searchView)

    private fun getLocationManager(): LocationManager = YoModel.locationManager

    fun getViewModel(): LocationSearchViewModel = viewModel

    private fun applySearchViewOffset(offset: Int) {
        // The offset from the view model is applied in pixels as a vertical translation of the
        // whole search view.
        getSearchViewOrThrow().translationY = offset.toFloat()
    }

    private fun showPermissionDialog() {
        PermissionDialog(this, requireActivity()).show()
    }

    private fun onOrientationChangedTo(orientation: Int) {
        // Only a rotation into portrait fires dispatcher; landscape and undefined orientations
        // return early.
        if (orientation != Configuration.ORIENTATION_PORTRAIT) {
            return
        }
        Log2.debug(logTag, "onOrientationChangedTo: $orientation reopening search")
        dispatcher.dispatch()
    }

    private fun showItemMenu(item: LocationListItem) {
        // No menu is shown when the item's row cannot be found. The index chosen in the menu is
        // sent back together with the item it was opened for.
        val anchor = getSearchViewOrThrow().findItemView(item) ?: return
        itemController.show(requireActivity(), anchor, viewModel.itemMenu(item))
        itemController.controller.addLambda { index -> viewModel.onItemMenuSelected(item, index) }
    }

    @Deprecated("The location properties answer through the activity result")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val extras = data?.extras
        // Only successful results from the properties screen that carry extras are passed on; all
        // other results are left to the superclass.
        if (requestCode == REQUEST_PROPERTIES && resultCode == Activity.RESULT_OK && extras != null) {
            viewModel.onLocationPropertiesResult(getLocationResult(extras))
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun handleModelEventInternal(action: ActionEvent) {
        // Only an event with request code 11 is acted on, and it opens the device's location
        // settings.
        if (action.requestCode == 11) {
            DeviceUtils.openLocationSettings(requireActivity())
        }
    }

    // Forwards touches outside the search view to the view model.
    private val touchListener: View.OnTouchListener = object : View.OnTouchListener {
        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            // Returns false, leaving the touch unconsumed, when the search view has no visible
            // area on screen. A true result also fills visibleRect for isOutsideTouch.
            if (!getSearchViewOrThrow().getGlobalVisibleRect(visibleRect)) return false
            if (motionEvent.action != MotionEvent.ACTION_DOWN) return false

            orientation = resources.configuration.orientation
            val landscape = orientation == Configuration.ORIENTATION_LANDSCAPE
            // The touch counts as outside on any of three conditions: isOutsideTouch matches, the
            // landscape feature flag is on while in landscape, or the always-on flag is set. Only
            // ACTION_DOWN gets this far.
            if (isOutsideTouch(motionEvent) || (FeatureFlags.isOutsideTouchEnabled && landscape) || FeatureFlags.isOutsideTouchAlways) {
                viewModel.onOutsideTouch()
                return true
            }
            return false
        }

        private fun isOutsideTouch(motionEvent: MotionEvent): Boolean {
            // Before Android Q, any touch below the bottom of the search view counts as outside.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (motionEvent.rawY > visibleRect.bottom) return true
            }
            val margin = DimensionUtils.dpToPx(requireActivity(), 48)
            val size = DeviceUtils.getRealScreenSize(checkNotNull(activity))
            // Example: on a 1080px-wide screen at 3x density the margin is 144px, so rawX 100 or
            // 1000 is inside an edge band, while rawX 500 is not.
            val touchOutOfHorizontalMargins = (motionEvent.rawX < margin) || (motionEvent.rawX > size.x - margin)
            // From Q onward, a touch must be both below the search view and within an edge band to
            // count as outside.
            return motionEvent.rawY > visibleRect.bottom && touchOutOfHorizontalMargins
        }
    }

    companion object {
        private const val ARG_INITIAL_HOME_SEARCH = "initial_home_search"
        private const val ARG_GDPR_ENABLED = "gdpr_enabled"
        private const val ARG_CUSTOM_LAYOUT = "custom_layout"
        private const val ARG_IS_PICKER_MODE = "is_picker_mode"
        /**
         * The request code sent with the properties activity and checked in onActivityResult.
         */
        private const val REQUEST_PROPERTIES = 1

        /**
         * Reads the location id and its changed/renamed flags from the given [bundle].
         */
        fun getLocationResult(bundle: Bundle): LocationResult {
            val result = LocationResult()
            // The location id is required, while the two flags default to false when absent.
            result.locationId = bundle.getRequiredString("extra_location_id")
            result.isLocationChanged = bundle.getBoolean("exta_location_changed", false)
            result.isLocationRenamed = bundle.getBoolean("extra_location_renamed", false)
            return result
        }

        /**
         * Leaves picker mode and the custom layout unset, so the default search layout is used and
         * closeRequests pops the back stack.
         */
        fun newInstance(initialHomeSearch: Boolean, gdprEnabled: Boolean): LocationSearchFragment {
            val args = Bundle().apply {
                putBoolean(ARG_INITIAL_HOME_SEARCH, initialHomeSearch)
                putBoolean(ARG_GDPR_ENABLED, gdprEnabled)
            }
            return LocationSearchFragment().apply { this.arguments = args }
        }

        /** Creates a picker-mode instance with the picker layout. */
        fun newPickerInstance(): LocationSearchFragment {
            // Picker mode stops closeRequests from popping the back stack and switches the screen
            // to the picker layout.
            val args = Bundle().apply {
                putBoolean(ARG_IS_PICKER_MODE, true)
                putInt(ARG_CUSTOM_LAYOUT, LayoutIds.pickerLayout)
            }
            return LocationSearchFragment().apply { this.arguments = args }
        }
    }
}
