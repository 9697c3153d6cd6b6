/*
 * Manages a landscape organizer fragment inside the host MainFragment's child fragment manager,
 * and a categories fragment nested inside that organizer. openLandscapeOrganizer builds a bundle
 * with the selected landscape and location ids. showLandscapeOrganizer then either adds a fresh
 * organizer fragment or reuses and updates the existing one, and bindFragment routes the organizer
 * view model's result and close handlers back into this controller. When a result arrives,
 * applySelection hides the organizer. If the host is ready, it writes the chosen landscape into
 * the location data and schedules GL-thread idle callbacks; otherwise it parks the result for
 * applyPendingSelection. The fragment counter limits how many organizers can be added at once, and
 * the remembered categories view model keeps category listeners from being attached twice.
 */
package app.debug

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider
import app.device.mapToBundle
import app.device.toMap
import app.host.startup.AppContext
import app.intent.IntentHandler
import parcel.toParcelBytes
import app.bridge.Analytics
import app.bridge.BuildFlags
import app.bridge.Callback2
import app.bridge.ErrorReporter
import log.Log2
import system.AppHolder
import core.Logger
import screen.ScreenArgs
import rs.lib.mp.task.ManualTask
import organizer.LandscapeOrganizerParams
import organizer.LandscapeOrganizerResult
import comments.ReplyParams
import util.Check
import categories.CategoriesFragment
import categorymodel.CategoriesViewModel
import organizer.LandscapeOrganizerViewModel
import items.LandscapeItem
import yo.app.R
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.host.ui.landscape.ViewModelFactory as LandscapeViewModelFactory
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.UiOptions
import intents.ResultIntents

/**
 * The controller holds no fragment reference. Each call looks up the current organizer by
 * container id in the host's child fragment manager, so it always works on whatever fragment is
 * there now.
 */
class LandscapeOrganizerController(private val host: MainFragment) {
    private var destroyed = false
    /**
     * Set by restoreOrganizer when it hides an organizer that was visible. updateIfHidden shows it
     * again and clears the flag, and hideOrganizer also clears it.
     */
    var landscapeVisible = false
    /**
     * Holds a result that arrived before the host was ready. applyPendingSelection replays it, and
     * applySelection clears it once the result is applied.
     */
    var pendingResult: LandscapeOrganizerResult? = null
    /**
     * Assigned only when a new organizer is opened, not when an already visible one is refreshed.
     * applySelection passes the result Intent to it if it is set.
     */
    private var resultCallback: IntentHandler? = null
    /**
     * Goes up when a new organizer fragment is created and down when that fragment detaches. While
     * it is 1 or more, showLandscapeOrganizer adds no further organizer.
     */
    private var fragmentCounter = 0
    /**
     * Compared by reference in bindCategoryListeners. A new categories fragment brings a new view
     * model and gets listeners, while repeated calls for the same view model add none.
     */
    private var boundCategoryViewModel: CategoriesViewModel? = null
    /**
     * Assigned only inside applySelection's idle callback, just before it is started. Reading it
     * before any assignment throws.
     */
    lateinit var waitScreenTask: ManualTask

    /**
     * Added to the organizer view model's listener list. The "more" action must pass non-null
     * args, which become the categories fragment's arguments.
     */
    private val onMoreClickListener: (ScreenArgs?) -> Unit = { args ->
        showCategories(checkNotNull(args))
    }

    /**
     * Both activity listeners are kept as fields so unbindOrganizerListeners can remove the same
     * instances that showLandscapeOrganizer added.
     */
    private val onBeforeActivityOpenListener: (Any?) -> Unit = {
        Log2.debug("LandscapeOrganizerController.onBeforeActivityOpen()")
        getHost().onBeforeNativeWindowOpen()
    }
    private val onAfterActivityClosedListener: (Any?) -> Unit = {
        Log2.debug("LandscapeOrganizerController.onAfterActivityClosed()")
        getHost().onAfterNativeActivityClosed()
    }

    /**
     * Turns off the organizer's menu while categories cover it; handleBack turns it back on. The
     * organizer must exist, or checkNotNull throws. The categories fragment replaces whatever sits
     * in the categories container of the organizer's own child manager.
     */
    private fun showCategories(args: ScreenArgs) {
        getOrganizerFragment()?.setMenuVisibility(false)
        val categoriesFragment = CategoriesFragment()
        val arguments = mapToBundle(args.toMap())
        // Only in verbose builds, logs the parcel size of the "categoryItem" string, falling back
        // to "[]" when the key is absent.
        if (BuildFlags.verbose) {
            Log2.debug(
                "LandscapeOrganizerController",
                "onMoreClick: parcel size=${args.getString("categoryItem", "[]").toParcelBytes().size}"
            )
        }
        categoriesFragment.setArguments(arguments)
        checkNotNull(getOrganizerFragment())
            .childFragmentManager.beginTransaction()
            .replace(R.id.landscape_categories_fragment, categoriesFragment)
            .commit()
        // commit() runs the transaction later, so the lookup inside may still find the previous
        // categories fragment or none. In that case the identity check or the null check makes
        // this call return without binding.
        bindCategoryListeners()
    }
    /**
     * Unlike updateParamsIfChanged, setParams is applied unconditionally. If categories are open,
     * their listeners are bound again, and the fragment is shown even if the host state was
     * already saved. Does nothing when no organizer exists.
     */
    private fun updateOrganizer(bundle: Bundle) {
        val fragment = getOrganizerFragment() ?: return
        val viewModel: LandscapeOrganizerViewModel =
            ViewModelProvider(fragment, LandscapeViewModelFactory.create()).get(
                LandscapeOrganizerViewModel::class.java
            )
        viewModel.setParams(toLandscapeParams(ScreenArgs(bundle.toMap())))
        if (getCategoriesFragment() != null) {
            bindCategoryListeners()
        }
        getHost().childFragmentManager.beginTransaction().show(fragment).commitAllowingStateLoss()
    }

    /**
     * When an organizer already exists, its view model compares the new params with the current
     * ones. If they differ, the old fragment is removed synchronously and a new one is built from
     * the bundle. If they match, the existing fragment is rebound and updated in place.
     */
    private fun showLandscapeOrganizer(bundle: Bundle) {
        Logger.info("LandscapeOrganizerController", "showLandscapeOrganizer")
        AppContext.getInstance().analytics.trackScreen(getActivity(), "Landscape Organizer")
        var organizerFragment =
            getHost().childFragmentManager.findFragmentById(R.id.landscape_organizer_container)
        val paramsUpdated =
            if (organizerFragment != null) {
                val params = toLandscapeParams(ScreenArgs(bundle.toMap()))
                val viewModel: LandscapeOrganizerViewModel =
                    ViewModelProvider(
                        organizerFragment,
                        LandscapeViewModelFactory.create()
                    ).get(
                        LandscapeOrganizerViewModel::class.java
                    )
                viewModel.updateParamsIfChanged(params)
            } else false

        if (paramsUpdated && organizerFragment != null) {
            removeLandscapeOrganizer()
            organizerFragment = null
        }
        if (organizerFragment == null) {
            // Blocks a second add while an earlier organizer has not detached yet, e.g. the
            // counter is still 1 because a removal has not finished.
            if (fragmentCounter >= 1) return
            fragmentCounter++
            val fragment = LandscapeOrganizerFragment()
            // The personalized-ads flag goes into the same bundle that becomes the fragment
            // arguments. A null gdpr controller counts as not personalized.
            val gdprController = YoModel.ad.gdprController as app.ads2.AdTaskHost?
            bundle.putBoolean("enable_personalized_ads", gdprController?.isPersonalized ?: false)

            fragment.setArguments(bundle)
            // Binding waits for attachment because ViewModelProvider needs the fragment attached
            // to a fragment manager to reach its view model store.
            fragment.attachedEvent.add(rs.lib.mp.event.toEventListener {
                bindFragment(fragment)
            })
            // After a detach the counter is expected to be 0. With checks enabled, any other value
            // throws. Otherwise a positive count is only reported, with the count attached, and
            // execution continues.
            fragment.detachedEvent.add {
                fragmentCounter--
                if (BuildFlags.checksEnabled) {
                    check(fragmentCounter == 0)
                }
                if (fragmentCounter > 0) {
                    val error =
                        IllegalStateException("More than one fragment attached to the model")
                    val reporter = ErrorReporter.Companion
                    reporter.setExtra("fragmentCounter", fragmentCounter)
                    reporter.report(error)
                }
            }
            fragment.beforeActivityOpen.add(onBeforeActivityOpenListener)
            fragment.afterActivityClosed.add(onAfterActivityClosedListener)
            // commitAllowingStateLoss lets the add go through after the host saved its state, but
            // such an add is not restored with that state.
            getHost()
                .childFragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .add(R.id.landscape_organizer_container, fragment)
                .commitAllowingStateLoss()
        } else {
            bindFragment(organizerFragment)
            updateOrganizer(bundle)
        }
    }

    private fun getActivity(): Activity {
        return host.requireActivity()
    }

    private fun getHost(): MainFragment {
        return host
    }

    private fun getCategoriesFragment(): CategoriesFragment? {
        val organizerFragment = getOrganizerFragment() ?: return null
        return organizerFragment.childFragmentManager.findFragmentById(R.id.landscape_categories_fragment) as CategoriesFragment?
    }

    private fun getOrganizerFragment(): LandscapeOrganizerFragment? {
        return getHost().childFragmentManager.findFragmentById(R.id.landscape_organizer_container) as LandscapeOrganizerFragment?
    }

    /**
     * Always hides the organizer first. A changed or reset result also removes it, so the next
     * open builds a fresh fragment from new arguments.
     */
    private fun applySelection(result: LandscapeOrganizerResult) {
        hideOrganizer()
        if (result.changed || result.reset) {
            removeLandscapeOrganizer()
        }
        // Before the host is ready, the result is only stored; the location updates, callbacks and
        // ad below all wait for applyPendingSelection.
        if (!getHost().isAppReady()) {
            pendingResult = result
        } else {
            pendingResult = null
            getHost().finishActivityOnOk()
            val intent = Intent()
            // The result is packed into an empty Intent. The callback set by the last fresh open
            // receives it; with no callback, nothing is delivered.
            ResultIntents.put(result, intent)
            resultCallback?.handleIntent(intent)
            // Result code 14 additionally selects the result's location once the thread controller
            // is idle; the selection is skipped if processing is still under way when the idle
            // callback runs.
            if (result.resultCode == 14) {
                val threadController = getHost().appWindow.glThreadController
                threadController.addIdleCallback {
                    if (threadController.isProcessing) return@addIdleCallback
                    getHost().appWindow.selectLocation(result.locationId, false)
                }
            }
            var selectedLandscapeId = result.landscapeId
            val changed = result.changed
            Logger.infoFormat("LandscapeOrganizerController", "onLandscapeOrganizerFinish: selectedLandscapeId=%s", selectedLandscapeId)
            val resultChanged = result.changed
            val appWindow = getHost().appWindow
            val location = appWindow.glModel.location
            val locationManager = location.locationManager
            val applyToGeoLocation = location.isMainGeoLocation && result.isGeoLandscape
            // With no landscape in the result, falls back to the landscape of the main location.
            // If neither exists, the id stays null and the landscape steps below are skipped.
            if (selectedLandscapeId == null) {
                val mainId = location.mainId
                if (mainId != null) selectedLandscapeId = YoModel.landscapeManager.findLandscapeIdForLocationId(mainId)
            }
            // The main location must resolve to a city id, otherwise checkNotNull throws and
            // nothing is saved.
            val cityId = locationManager.resolveCityIdOrNull(location.mainId)
            checkNotNull(cityId)
            val locationInfo = LocationInfoCollection.get(cityId)
            // For a geo landscape on the main geo location, the city info gets "#global" and the
            // chosen id is stored on the geo location info. Otherwise the city info gets the id
            // directly.
            if (applyToGeoLocation) {
                val geoLocationInfo = locationManager.geoLocationInfo
                locationInfo.landscapeId = "#global"
                geoLocationInfo.landscape = selectedLandscapeId
            } else {
                locationInfo.landscapeId = selectedLandscapeId
            }
            locationInfo.apply()
            locationManager.invalidate()
            locationManager.apply()
            if (selectedLandscapeId != null) {
                // The selected id must resolve to a landscape id; a null fails the String cast.
                val landscapeId: String = YoModel.landscapeManager.resolveLandscapeIdOrNull(selectedLandscapeId) as String
                GeneralOptions.wasAnyLandscapeSelected = true
                if (NativeLandscapeIds.isNative(landscapeId)) {
                    GeneralOptions.seenLandscapes.setNativeLandscapeSeen(landscapeId)
                }
                // A changed landscape is marked for reload. No info for that id means nothing is
                // marked.
                if (changed) {
                    val landscapeInfo = LandscapeInfoCollection.get(landscapeId)
                    if (landscapeInfo != null) landscapeInfo.setReloadPending(true)
                }
                val landscapeId2 = landscapeId
                val appWindow2 = appWindow
                // Once the GL thread is idle, this compares the landscape on screen with the
                // selected one. Example: shown "a", selected "b" starts a wait-screen task. Shown
                // "b" with changed false does nothing. Each callback returns early if the window
                // was disposed.
                appWindow.glThreadController.addIdleCallback(Callback2 {
                    if (appWindow2.isDisposed()) return@Callback2
                    val landscapeView = appWindow2.glView.scene.landscapeHost.landscape.getLandscapeInfo()
                    checkNotNull(landscapeView)
                    if (!Check.areEqual(
                            landscapeView.id,
                            landscapeId2
                        ) || changed
                    ) {
                        waitScreenTask = ManualTask()
                        appWindow2.glView.controller.startTask(waitScreenTask, true)
                        // Registering the second idle callback is deferred to a later main-thread
                        // turn, so done() runs on a later idle pass than the one that started the
                        // task.
                        AppHolder.get().handler.post {
                            appWindow2.glThreadController.addIdleCallback(Callback2 {
                                if (appWindow2.isDisposed()) return@Callback2
                                waitScreenTask.done()
                            })
                        }
                    }
                })
            }
            // The interstitial is shown only when the result changed nothing and no landscape task
            // is running.
            if (!resultChanged && getHost().appWindow.currentLandscapeTask == null) {
                getHost().showInterstitialAd()
            }
        }
    }

    /**
     * Clears the flag and the tracked screen even when no organizer exists. The hide transaction
     * is skipped if the organizer is already hidden.
     */
    private fun hideOrganizer() {
        landscapeVisible = false
        AppContext.getInstance().analytics.trackScreen(getActivity(), null)
        val childFragmentManager = getHost().childFragmentManager
        val fragment = childFragmentManager.findFragmentById(R.id.landscape_organizer_container) ?: return
        if (!fragment.isHidden) {
            childFragmentManager.beginTransaction()
                .hide(fragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                .commit()
        }
    }

    /**
     * Can be called repeatedly, from attach, reuse and restore. The "more" listener is added only
     * if it is missing, so it never appears twice.
     */
    private fun bindFragment(fragment: Fragment) {
        val viewModel: LandscapeOrganizerViewModel =
            ViewModelProvider(fragment, LandscapeViewModelFactory.create()).get(
                LandscapeOrganizerViewModel::class.java
            )
        viewModel.setResultHandler { result: LandscapeOrganizerResult -> applySelection(result) }
        viewModel.setCloseHandler( {
            removeLandscapeOrganizer()
        })
        if (!viewModel.getOrganizerListeners().contains(onMoreClickListener)) {
            viewModel.getOrganizerListeners().add(onMoreClickListener)
        }
    }

    /**
     * Requires an organizer; checkNotNull throws without one.
     */
    private fun setSelectedLandscape(item: LandscapeItem) {
        val fragment = getOrganizerFragment()
        checkNotNull(fragment)
        val viewModel: LandscapeOrganizerViewModel =
            ViewModelProvider(fragment, LandscapeViewModelFactory.create()).get(
                LandscapeOrganizerViewModel::class.java
            )
        viewModel.setSelectedLandscape(item)
    }

    /**
     * Returns without doing anything when no categories fragment exists or its view model is
     * already bound. The organizer view model captured here is the one all five category events
     * forward to.
     */
    private fun bindCategoryListeners() {
        val fragment = getCategoriesFragment() ?: return
        val categoryViewModel = ViewModelProvider(fragment).get(
            CategoriesViewModel::class.java
        )
        if (categoryViewModel === boundCategoryViewModel) return
        boundCategoryViewModel = categoryViewModel
        val organizerFragment = getOrganizerFragment()
        checkNotNull(organizerFragment)
        val viewModel = ViewModelProvider(organizerFragment, LandscapeViewModelFactory.create()).get(
            LandscapeOrganizerViewModel::class.java
        )

        // Listeners are added once per categories view model; callers invoke this after
        // creating or finding a categories fragment.
        categoryViewModel.categoriesChanged.add { item ->
            viewModel.setCategories(item)
        }
        // Null selections are ignored here and in selectionChangeEvent, while landscapeChanged and
        // landscapeIdChanged reject null through checkNotNull.
        categoryViewModel.selectionChanged.add { item ->
            if (item != null) {
                viewModel.setSelection(item)
            }
        }
        categoryViewModel.landscapeChanged.add(rs.lib.mp.event.toEventListener { item ->
            setSelectedLandscape(checkNotNull(item))
        })
        categoryViewModel.landscapeIdChanged.add { id ->
            checkNotNull(id)
            viewModel.setLandscapeId(id)
        }
        categoryViewModel.selectionChangeEvent.add { item ->
            if (item != null) {
                viewModel.setSelectionChange(item)
            }
        }
    }

    /**
     * Clears the organizer's whole listener list, not only the "more" listener, and removes both
     * activity listeners. Result, close and category listeners are left in place.
     */
    private fun unbindOrganizerListeners() {
        val fragment = getOrganizerFragment() ?: return
        ViewModelProvider(fragment, LandscapeViewModelFactory.create()).get(
            LandscapeOrganizerViewModel::class.java
        ).getOrganizerListeners().clear()
        fragment.beforeActivityOpen.remove(onBeforeActivityOpenListener)
        fragment.afterActivityClosed.remove(onAfterActivityClosedListener)
    }

    /**
     * commitNow removes the fragment before this returns, so a following getOrganizerFragment sees
     * null.
     */
    fun removeLandscapeOrganizer() {
        Logger.debug("LandscapeOrganizerController", "removeLandscapeOrganizer")
        if (getOrganizerFragment() == null) return
        unbindOrganizerListeners()
        val transaction = getHost().childFragmentManager.beginTransaction()
        transaction.remove(checkNotNull(getOrganizerFragment())).commitNow()
    }

    /**
     * If the host is still not ready, applySelection simply stores the same result again.
     */
    fun applyPendingSelection() {
        if (pendingResult != null) {
            applySelection(pendingResult!!)
        }
    }

    /**
     * Rebinds an organizer found after recreation. A visible one is hidden and remembered in
     * landscapeVisible so updateIfHidden can show it later.
     */
    fun restoreOrganizer() {
        val fragment = getOrganizerFragment()
        // Try to find the organizer whether or not it's currently visible.
        if (fragment != null) {
            bindFragment(fragment)
            if (!fragment.isHidden) {
                if (BuildFlags.debugToast) Toast.makeText(getActivity(), "Landscape organizer restored and visible", Toast.LENGTH_LONG).show()
                val childFragmentManager = getHost().childFragmentManager
                childFragmentManager.beginTransaction().hide(fragment).commit()
                landscapeVisible = true
            }
        }
        if (getCategoriesFragment() != null) {
            bindCategoryListeners()
        }
    }

    /**
     * Checks run in this order: no organizer or not visible returns false; open categories are
     * closed and the menu is restored; back handled by the fragment itself returns true; otherwise
     * the organizer is cancelled.
     */
    fun handleBack(): Boolean {
        val fragment = getOrganizerFragment() ?: return false
        if (!fragment.isVisible) return false
        val categoriesFragment = getCategoriesFragment()
        if (categoriesFragment != null) {
            getOrganizerFragment()?.setMenuVisibility(true)
            val childFragmentManager = fragment.childFragmentManager
            childFragmentManager.beginTransaction()
                .remove(categoriesFragment)
                .commit()
            return true
        }
        if (fragment.isBackHandled) {
            return true
        }
        // Back with no pick closes the organizer with its cancel result (the caller learns that
        // nothing was picked) and takes the press, so the host's own back handling doesn't go on.
        ViewModelProvider(fragment, LandscapeViewModelFactory.create()).get(LandscapeOrganizerViewModel::class.java).cancel()
        return true
    }

    fun onDestroyView() {
        Logger.info("LandscapeOrganizerController", "onDestroyView")
        destroyed = true
        unbindOrganizerListeners()
    }

    /**
     * Passes an empty bundle, so the params fall back to toLandscapeParams defaults, e.g.
     * openEnabled true and selectionMode false.
     */
    fun updateIfHidden() {
        if (landscapeVisible) {
            updateOrganizer(Bundle())
            landscapeVisible = false
        }
    }

    /**
     * An organizer that is already visible is only refreshed and keeps its earlier result
     * callback. Otherwise a bundle is built from the selected location and its landscape, and
     * caller extras are laid over it, so they can replace both ids.
     */
    fun openLandscapeOrganizer(
        bundle: Bundle? = null,
        callback: IntentHandler? = null
    ) {
        Logger.info("LandscapeOrganizerController", "openLandscapeOrganizer")
        val fragment = getOrganizerFragment()
        if (fragment != null && !fragment.isHidden) {
            fragment.setMenuVisibility(true)
            Logger.debug(
                "LandscapeOrganizerController",
                "openLandscapeOrganizer: skipping. Already opened!"
            )
            val viewModel: LandscapeOrganizerViewModel =
                ViewModelProvider(fragment, LandscapeViewModelFactory.create()).get(
                    LandscapeOrganizerViewModel::class.java
                )
            // its own arguments (the location among them) stay, the caller's extras are laid over them
            val arguments = Bundle(fragment.requireArguments()).also { if (bundle != null) it.putAll(bundle) }
            val args = ScreenArgs(arguments.toMap())
            viewModel.refreshParams(toLandscapeParams(args))
            return
        }
        resultCallback = callback
        Analytics.logEvent("open_landscape_organizer", null)
        val manager = AppContext.getInstance().model.locationManager
        val locationId = manager.selectedId
        val landscapeManager = YoModel.landscapeManager
        val selectedLandscapeId = landscapeManager.findLandscapeIdForLocationId(locationId)
        val bundle1 = Bundle()
        bundle1.putString("selectedLandscapeId", selectedLandscapeId)
        bundle1.putString("locationId", locationId)
        if (bundle != null) {
            bundle1.putAll(bundle)
        }
        Log2.debug("openLandscapeOrganizer(), before native-window open")
        // The host is told a native window is opening before the fragment is added.
        getHost().onBeforeNativeWindowOpen()
        showLandscapeOrganizer(bundle1)
    }

    companion object {
        /**
         * Missing keys get defaults. useGeoLocation is true only outside selection mode, when the
         * selected id is "#home" and geo location is enabled.
         */
        fun toLandscapeParams(args: ScreenArgs): LandscapeOrganizerParams {
            val params = LandscapeOrganizerParams()
            params.scrollToLandscape = args.getString("extra_scroll_to_landscape")
            params.scrollToMiddle = args.getBoolean("extra_scroll_to_middle", false)
            params.locationId = args.getString("locationId")
            params.resolvedLocationId = args.getString("resolvedLocationId")
            params.setSelectedLandscapeId(args.getString("selectedLandscapeId"))
            params.openEnabled = args.getBoolean("openEnabled", true)
            params.openCameraEnabled = args.getBoolean("extra_open_camera_enabled", true)
            params.galleryAndCameraButtonsDiscovery =
                args.getBoolean("extra_gallery_and_camera_buttons_discovery", false)
            val locationManager = YoModel.locationManager
            val selectionMode = args.getBoolean("extra_landscape_selection_mode", false)
            params.selectionMode = selectionMode
            if (!selectionMode) {
                params.useGeoLocation = "#home" == locationManager.selectedId
                        && locationManager.isGeoLocationEnabled
            }
            if (params.useGeoLocation) {
                val geoInfo = locationManager.geoLocationInfo
                val geoLocationId = geoInfo.locationId
                val geoCityId = if (geoLocationId != null) {
                    locationManager.resolveCityIdOrNull(geoLocationId)
                } else {
                    null
                }
                val lastCityId = UiOptions.Hud.landscapeOrganizer.lastGeoLocationCityId
                // Example: stored "c1" and the geo location resolving to "c2" gives true. No
                // stored id gives false. A null geo location id leaves geoCityId null, so any
                // stored id counts as new.
                params.myIsNewGeoLocation = lastCityId != null && lastCityId != geoCityId
                Log2.debug("LandscapeOrganizerParams.init(), lastCityId=${lastCityId}, geoLocationId=${geoLocationId}, myIsNewGeoLocation=${params.myIsNewGeoLocation}")
            }
            // Reply parameters are parsed only when the key is present; otherwise they are left
            // unset.
            val replyToCommentParamsText = args.getString("reply_to_comment_params")
            if (replyToCommentParamsText != null) {
                params.replyToCommentParams =
                    ReplyParams.parse(replyToCommentParamsText)
            }
            return params
        }
    }
}
