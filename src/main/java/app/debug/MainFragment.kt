package app.debug

import android.Manifest
import android.app.AlertDialog
import android.app.KeyguardManager
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import app.ui.report.ReportWeatherDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.dialog.RateAppDialog
import app.help.HelpController
import core.Clock
import permission.PermissionGrant
import permissions.PermissionHelper
import rs.lib.mp.event.Signal
import yo.activity.YoActivityInputException
import yo.activity.subscription.SubscriptionActivity
import yo.app.R
import yo.host.ui.options.SettingsActivity
import yo.host.ui.options.WeatherSettingsActivity
import app.gl.view.AppGlSurfaceView
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.UiOptions
import yo.app.view.ads.ExitAdController
import yo.location.ui.mp.search.LocationSearchFragment
import yo.radar.fragment.RadarFragment
import android.net.Uri
import app.model.GlModel
import app.scene.registry.LandscapeContextImpl
import app.sound.SoundManager
import app.wait.WaitScreen
import preload.AndroidWindowPreloadTask
import view.AndroidGlView
import app.screen.AppPhoneScreen
import android.view.View
import app.bridge.Callback2
import log.Log2
import core.Logger
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBuilder
import tasks.TaskEvents
import valrira.ValriRaTask
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.LocationManagerDelta
import yo.lib.mp.model.location.ServerLocationInfoRequest

@Suppress("JoinDeclarationAndAssignment")
class MainFragment : MainFragmentBase() {

    class EmptyEventListener : EventListener<Any> {


        override fun onEvent(event: Any) {
        }
    }

    /**
     * Any event other than a SubscriptionEvent makes the cast throw ClassCastException.
     */
    class NoOpSubscriptionListener : EventListener<Any> {
        override fun onEvent(event: Any) {
            handle(event as TaskEvents.SubscriptionEvent)
        }

        fun handle(event: TaskEvents.SubscriptionEvent) {
        }
    }

    /**
     * Same cast rule as above: a non-SubscriptionEvent throws ClassCastException.
     */
    class NoOpPurchaseListener : EventListener<Any> {
        override fun onEvent(event: Any) {
            handle(event as TaskEvents.SubscriptionEvent)
        }

        fun handle(event: TaskEvents.SubscriptionEvent) {
        }
    }


    /**
     * Hides the view on any event, whatever its type or payload.
     */
    class ViewHider(private var myView: View) : EventListener<Any> {
        override fun onEvent(event: Any) {
            myView.visibility = View.GONE
        }
    }

    /**
     * Builds an import task for the given URI; after it finishes, the task opens and selects the
     * imported landscape.
     */
    class ValriRaTaskFactory(private val myUri: Uri, val fragment: MainFragment) : TaskBuilder {
        override fun build(): Task2 {
            val path = myUri.toString()
            val task = ValriRaTask(path)
            // The checks run in order: a failed import is logged even when cancelled, while a
            // cancelled or finished run returns silently.
            task.onFinishSignal.add2(object : EventListener<Event> {
                override fun onEvent(event: Event) {
                    val landscapeId = task.compute()
                    // A null id means the import produced no landscape, so there is nothing to
                    // open.
                    if (landscapeId == null) {
                        Log2.error("landscape import error")
                        Clock.mainThread().post { fragment.hideProgress() }
                        return
                    }
                    if (task.isCancelled) {
                        Clock.mainThread().post { fragment.hideProgress() }
                        return
                    }
                    if (fragment.isFinished) {
                        Clock.mainThread().post { fragment.hideProgress() }
                        return
                    }
                    // A still-running landscape task is cancelled first so it cannot compete with
                    // the new open task.
                    val t = getLandscapeView(fragment)
                    if (t != null && t.isRunning) {
                        t.cancel()
                    }
                    val landscapeId2 = landscapeId.toString()
                    Log2.info("MainFragment", "importing landscape finished - $landscapeId")
                    // The landscape opens on the GL thread, where the window's landscape host lives.
                    val win = fragment.appWindow
                    win.glThreadController.post {
                        if (win.isDisposed()) return@post
                        // The window keeps the task, so the selection below opens no second one.
                        appReadyListener(fragment, win.loadLandscape(landscapeId2, true))
                    }
                    // Selection is posted to the stage and runs later, so the fragment may have
                    // finished by then; it is checked again.
                    Clock.mainThread().post {
                        if (fragment.isFinished) {
                            return@post
                        }
                        fragment.appWindow.selectLandscape(landscapeId2, true)
                    }
                }

            })
            return task
        }
    }

    class FilePurgeStartListener : EventListener<Any> {
        override fun onEvent(event: Any) {
            onPurgeStarted(event as Event)
        }

        fun onPurgeStarted(event: Event) {
            Logger.info("FilePurgeManager.runningFileTasks.start")
        }
    }

    class FilePurgeFinishListener : EventListener<Any> {
        override fun onEvent(event: Any) {
            onPurgeFinished(event as Event)
        }

        fun onPurgeFinished(event: Event) {
            Log2.debug("FilePurgeManager.runningFileTasks.finish")
        }
    }

    class LocationUriLoadListener(val fragment: MainFragment, val uri: Uri) : EventListener<Any> {
        override fun onEvent(event: Any) {
            onLocationUriLoaded(event as Event)
        }

        /**
         * Progress is hidden before the finished check, so the indicator goes away even when no
         * landscape task starts.
         */
        fun onLocationUriLoaded(event: Event) {
            fragment.hideProgress()
            if (fragment.isFinished) {
                return
            }
            val factory = createLandscapeTaskFor(fragment, uri)
            startLandscapeTask(fragment, factory, true)
        }
    }


    class MainLocationAction(private val fragment: MainFragment) : Function0<Unit> {
        override operator fun invoke() {
            if (fragment.isFinished) {
                return
            }
            // A null mainInfo throws instead of clearing the shown location.
            val info: LocationInfo = fragment.appWindow.glModel.location.mainInfo ?: throw IllegalStateException("Required value was null.")
            fragment.setLocationInfo(info)
        }
    }

    class MainResolvedIdCheckAction(private val fragment: MainFragment, private val landscapeId: String) : Function0<Unit> {
        override operator fun invoke() {
            if (fragment.isFinished) {
                return
            }
            // If the main location already resolves to this id, nothing is pushed, so the back
            // stack gets no duplicate entry.
            if (fragment.appWindow.glModel.location.resolvedId == landscapeId) {
                return
            }
            fragment.backStackController.selectLocation(landscapeId, false)
        }
    }

    /**
     * Listeners are attached only if the fragment is still alive when this deferred callback runs.
     */
    class DeferredFragmentRunnable(private val fragment: MainFragment) : Callback2 {
        override fun run() {
            if (fragment.isFinished) {
                return
            }
            attachListenersFor(fragment)
        }
    }

    /** The window that runs the landscape scene in [surfaceView]; built in onCreateView. */
    lateinit var appWindow: FragmentAppDelegate
        private set

    /** The GL surface the window draws into. */
    lateinit var surfaceView: AppGlSurfaceView
        private set

    /** Fires on each back press that reaches this fragment. */
    val backPressTracker = Signal()

    /** The location info shown by the window, once it is known. */
    var locationInfo: LocationInfo? = null
        private set

    /** The time of the last onResume, in milliseconds. */
    var lastResumeTimestamp = 0L
        private set

    /** The landscape open task started from an intent, while it runs. */
    private var openLandscapeTask: Task2? = null

    private var progressView: View? = null
    private var startupResumed = false
    private var windowStarted = false
    private val intentParser = IntentInputParser()
    private val permissionHelper: PermissionHelper
        get() = mainActivity.permissions

    /** The activity's permission requests, for the guides that ask for permissions. */
    val permissionUiController: PermissionHelper
        get() = permissionHelper

    val backStackController: BackStackController by lazy { BackStackController(appWindow) }
    val landscapeOrganizerController: LandscapeOrganizerController by lazy { LandscapeOrganizerController(this) }
    val testController: TestController by lazy { TestController(this) }
    val fiveStarDialogController: RateAppDialog by lazy { RateAppDialog(this) }
    val subscriptionDialogController: SubscriptionDialogController by lazy { SubscriptionDialogController(this) }
    private val overflowMenuController: OverflowMenuController by lazy { OverflowMenuController(this) }
    private val helpController: HelpController by lazy { HelpController(this) }
    /** Starts the settings screens that help opens, and gives their results. */
    val activityResultController = TaskEvents(this)
    val supportController: SupportController by lazy { SupportController(this) }
    private var alarmController: AlarmController? = null
    private val deepLinkHandler: DeepLinkHandler by lazy { DeepLinkHandler(this) }
    private val exitAdController: ExitAdController by lazy { ExitAdController(this) }

    private val locationListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            if (isFinished) {
                return
            }
            Clock.mainThread().post(MainLocationAction(this@MainFragment)::invoke)
        }
    }

    /** A place newly selected goes onto the location back stack, before the window moves to it. */
    private val selectionListener = object : EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent) {
            val id = YoModel.locationManager.selectedId
            if ((event.value as LocationManagerDelta).selection && id != "#home") {
                MainResolvedIdCheckAction(this@MainFragment, id)()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.main_fragment, container, false)
        progressView = root.findViewById(R.id.main_progress)
        appWindow = FragmentAppDelegate(this, root)
        appWindow.container = root.findViewById(R.id.gl_container)
        surfaceView = AppGlSurfaceView(appWindow)
        appWindow.container.addView(surfaceView)
        // The window starts once the GL surface is there: the renderer's thread and stage are
        // made with it, and the window's GL view is made on that thread.
        surfaceView.onSurfaceCreated.add(object : EventListener<Any?> {
            override fun onEvent(event: Any?) {
                if (windowStarted) return
                val glView = createGlView()
                Clock.mainThread().post {
                    if (!isFinished && !windowStarted) {
                        startWindow(glView)
                    }
                }
            }
        })
        // The window's size follows the surface's, once it is laid out and on each change.
        surfaceView.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            if (!isFinished) {
                appWindow.setViewSize(v.width, v.height)
            }
        }
        Log2.info("MainFragment", "onCreateView: window created")
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The launch intent is read once the window exists, so a location or landscape it names
        // can be applied.
        val intent = requireActivity().intent
        appWindow.handleIntent(intent)
        // After the splash, the free edition shows its interstitial when the config has one and it is due.
        appWindow.setSplashAdPendingFlag(YoModel.licenseManager.isFree && YoModel.remoteConfig.toShowPostSplashInterstitial() &&
            !GeneralOptions.toSkipPostSplashInterstitial && appWindow.isPsiDisplayDue())
        handleIntent(intent)
        appWindow.onPreloadComplete.add(locationListener)
    }

    /**
     * The window's GL view, made on the GL thread. The phone screen (hud, panels, time bar) is
     * built from the preload and brings the landscape host that the scene shows.
     */
    private fun createGlView(): AndroidGlView {
        val glView = AndroidGlView(surfaceView, WaitScreen())
        glView.onPreloadApplied.add { preload ->
            val screen = AppPhoneScreen(appWindow)
            glView.screen = screen
            screen.initialize(preload)
            glView.scene.setLandscapeHost(screen.landscapeHost)
            glView.mainView.addChild(screen)
        }
        return glView
    }

    /**
     * Gives the window its model, its GL view on [surfaceView] and its sounds, and starts loading
     * the landscape of the selected location; the window takes over when the preload finishes.
     */
    private fun startWindow(glView: AndroidGlView) {
        windowStarted = true
        val win = appWindow
        win.glThreadController = surfaceView.getThreadController()
        win.glModel = GlModel(win.clientId)
        win.glModel.location.setThreadController(win.glThreadController)
        win.soundManager = WindowSoundManager()
        win.glView = glView
        win.contentActive = true
        // The menu's debug and surprise menus and its cloudy-sky listener, before any click.
        overflowMenuController.attach()
        YoModel.locationManager.onChange.add(selectionListener)
        val locationId = YoModel.locationManager.selectedId
        win.glModel.location.select(locationId)
        // The shown place's info follows the window's main location as it changes.
        win.glModel.location.onChange.addLambda(locationListener::onEvent)
        val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
        // The landscape context validates its changes on the thread that makes it: the GL thread,
        // where the landscape lives (as the wallpaper's).
        win.glThreadController.post {
            val context = LandscapeContextImpl(surfaceView.renderer, win.glModel.momentModel, win.soundManager)
            // Each frame takes in what changed in the moment (place, weather, time) and passes it on.
            surfaceView.renderer.onFrame.add { context.applyAndValidate() }
            val task = AndroidWindowPreloadTask(context, landscapeId)
            Clock.mainThread().post { win.preloadTask = task }
            task.onFinishSignal.add(object : EventListener<Event> {
                override fun onEvent(event: Event) {
                    Clock.mainThread().post {
                        if (!isFinished) {
                            win.onPreloadFinish()
                        }
                    }
                }
            })
            // The landscape and its textures load on the renderer's (GL) thread.
            task.start()
        }
    }

    /**
     * Called by the window once its startup tasks may run; applies what the launch asked for.
     */
    fun resumeStartup() {
        if (isFinished || startupResumed) {
            return
        }
        startupResumed = true
        subscriptionDialogController.start()
        exitAdController.start()
        Clock.mainThread().post(DeferredFragmentRunnable(this))
    }

    override fun onStart() {
        super.onStart()
        appWindow.onStart()
    }

    override fun onResume() {
        super.onResume()
        lastResumeTimestamp = System.currentTimeMillis()
        surfaceView.onResume()
        appWindow.resume()
        // The window queues the startup too; whichever comes first runs it.
        resumeStartup()
    }

    override fun onPause() {
        appWindow.pause()
        surfaceView.onPause()
        super.onPause()
    }

    override fun onStop() {
        appWindow.onEnterBackground()
        appWindow.onStop()
        super.onStop()
    }

    override fun onDestroyView() {
        isFinished = true
        appWindow.onPreloadComplete.remove(locationListener)
        if (windowStarted) appWindow.glModel.location.onChange.removeLambda(locationListener::onEvent)
        YoModel.locationManager.onChange.remove(selectionListener)
        synchronized(this) {
            openLandscapeTask?.cancel()
            openLandscapeTask = null
        }
        deepLinkHandler.detach()
        overflowMenuController.detach()
        alarmController?.dispose()
        alarmController = null
        exitAdController.dispose()
        appWindow.dispose()
        surfaceView.dispose()
        super.onDestroyView()
    }

    override fun onPostResumed() {
        if (isFinished) {
            return
        }
        appWindow.onExitBackground()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        isInteractive = hasFocus
    }

    override fun refreshContent() {
        if (isFinished) {
            return
        }
        appWindow.updateLandscape(false)
    }

    override fun setLoading(loading: Boolean) {
        appWindow.loading = loading
        if (loading) {
            showProgress()
        } else {
            hideProgress()
        }
    }

    /** Back presses go to the window's open screens first, then to the location back stack. */
    override fun handleBackPressed(): Boolean {
        backPressTracker.fire(null)
        if (childFragmentManager.backStackEntryCount > 0) {
            childFragmentManager.popBackStack()
            return true
        }
        if (landscapeOrganizerController.handleBack()) {
            return true
        }
        if (backStackController.goBack()) {
            return true
        }
        // Leaving the app: the free edition asks first, in the exit ad's dialog.
        if (YoModel.licenseManager.isFree && GeneralOptions.toShowExitConfirmation) {
            exitAdController.openDialog()
            return true
        }
        return false
    }

    override fun onNewIntent(intent: Intent) {
        if (isFinished) {
            return
        }
        requireActivity().intent = intent
        appWindow.handleIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent) {
        if (intent.action == ACTION_ALARM_TRIGGERED) {
            val controller = alarmController ?: AlarmController(this).also { alarmController = it }
            controller.handleAlarmIntent(intent)
            return
        }
        if (intent.hasExtra(NotificationExtras.ID_KEY)) {
            deepLinkHandler.handleIntent(intent)
        }
        try {
            intentParser.parseIntent(intent)
        } catch (e: YoActivityInputException) {
            Log2.warn("MainFragment.handleIntent(), $e")
            return
        }
        val locationId = intentParser.locationId
        if (locationId != null) {
            val manager = YoModel.locationManager
            val select = { manager.selectLocation(locationId, true); manager.apply() }
            // A place not known yet is selected once its info came from the location server (as
            // the location search picks it); one the server doesn't know leaves the screen as it was.
            if (LocationInfoCollection.getOrNull(manager.resolveId(locationId)) != null) {
                select()
            } else {
                val task = LocationInfoDownloadTask(ServerLocationInfoRequest(locationId.removePrefix("gn:")))
                task.onFinishCallback = Task2.FinishCallback { if (task.isSuccess && !isFinished) select() }
                task.start()
            }
        }
        // A day or time the intent names is shown instead of now (0 leaves it live).
        appWindow.momentOverride.localDay = intentParser.date
        appWindow.momentOverride.localTime = intentParser.time
        // A running window moves its moment at once, as its start does.
        if (appWindow.loaded) {
            val live = intentParser.live
            appWindow.glThreadController.post { if (!appWindow.isDisposed()) appWindow.applyMomentOverride(live) }
        }
        val data = intent.data
        if (data != null && intent.action == Intent.ACTION_VIEW && data.scheme == "content") {
            // The imported landscape opens in the window, so the import starts once it is preloaded.
            if (appWindow.preloaded) {
                startLandscapeTask(this, createLandscapeTaskFor(this, data), true)
            } else {
                appWindow.onPreloadComplete.addOnceLambda { Clock.mainThread().post { LocationUriLoadListener(this, data).onEvent(Event("preloaded")) } }
            }
        }
    }

    fun setLocationInfo(info: LocationInfo) {
        locationInfo = info
    }

    fun showProgress() {
        progressView?.visibility = View.VISIBLE
    }

    fun hideProgress() {
        progressView?.visibility = View.GONE
    }

    /**
     * A screen over the window (the landscape organizer) closed with its result taken: the window
     * shows the landscape that is now selected.
     */
    fun finishActivityOnOk() {
        if (!isFinished) {
            appWindow.updateLandscape(false)
        }
    }

    /**
     * Asks the window's interstitial to show when it may (after the landscape organizer closed
     * with nothing changed); only while ads are shown.
     */
    fun showInterstitialAd() {
        if (isFinished) {
            return
        }
        appWindow.interstitialController?.requestShow()
    }

    /** Whether the window has finished loading its content. */
    fun isAppReady(): Boolean = !isFinished && appWindow.loaded

    // Native windows: the scene is paused while a dialog or another screen covers it.

    fun onBeforeNativeWindowOpen() {
        appWindow.beforeNativeWindowOpen()
    }

    fun onBeforeNativePopupOpen() {
        appWindow.beforeNativeWindowOpen()
    }

    fun onAfterNativePopupClosed() {
        appWindow.afterNativeWindowClosed()
    }

    fun onAfterNativeActivityClosed() {
        appWindow.afterNativeWindowClosed()
    }

    fun onOverflowMenuClosed() {
        appWindow.afterNativeWindowClosed()
    }

    fun requestPermissions(permissions: Array<out String>, callback: PermissionGrant) {
        permissionHelper.requestPermissions(REQUEST_CODE_PERMISSIONS, permissions, callback)
    }

    fun requestWriteStoragePermission(callback: PermissionGrant) {
        requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), callback)
    }

    // Screens opened from the window and its menus.

    private fun startScreen(intent: Intent) {
        onBeforeNativeWindowOpen()
        startActivity(intent)
    }

    /** Opens a fragment screen over the main screen; the back key closes it. */
    private fun openFragmentScreen(fragment: Fragment, tag: String) {
        childFragmentManager.beginTransaction()
            .add(R.id.main_screen_container, fragment, tag)
            .addToBackStack(tag)
            .commitAllowingStateLoss()
    }

    fun showSettings() {
        onBeforeNativeWindowOpen()
        @Suppress("DEPRECATION")
        startActivityForResult(Intent(requireActivity(), SettingsActivity::class.java), REQUEST_CODE_SETTINGS)
    }

    /** The settings screen closes with a code that asks the main screen for a step. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_CODE_SETTINGS) return
        when (resultCode) {
            1 -> openStore()
            5 -> supportController.sendReport()
            7 -> openLiveWallpaper()
            9 -> openStoreForUpdate()
            10 -> openStoreRating()
            11 -> ReportWeatherDialog().show(childFragmentManager, "reportWeather")
        }
    }

    fun openOptionsActivityMenu() {
        showSettings()
    }

    fun openWeatherSettings() {
        startScreen(Intent(requireActivity(), WeatherSettingsActivity::class.java))
    }

    /**
     * The weather details of the shown location (feels like, humidity, pressure, dew point, sun
     * and moon): the window's inspector panel, opened through the UI options.
     */
    fun showWeatherDetails() {
        UiOptions.Hud.inspector.isVisible = true
        YoModel.options.apply()
    }

    fun showLocations() {
        openLocationSearch(false)
    }

    fun openLocationSearch() {
        openLocationSearch(false)
    }

    fun openLocationSearch(initialHomeSearch: Boolean) {
        openFragmentScreen(LocationSearchFragment.newInstance(initialHomeSearch, false), "locationSearch")
    }

    fun showRadar() {
        val info = locationInfo ?: LocationInfoCollection.getOrNull(YoModel.locationManager.resolveId(YoModel.locationManager.selectedId))
        if (info == null) {
            Log2.warn("MainFragment.showRadar(), no location info")
            return
        }
        val fragment = RadarFragment()
        val position = info.earthPosition
        fragment.arguments = RadarFragment.createArguments(position.latitude, position.longitude,
            RadarFragment.locationCategoryFor(info), info.id)
        openFragmentScreen(fragment, "radar")
    }

    fun openHelp() {
        helpController.show()
    }

    fun openLandscapes() {
        landscapeOrganizerController.openLandscapeOrganizer()
    }

    /** What the window's landscape button opens. */
    val landscapeNavigator: LandscapeOrganizerController
        get() = landscapeOrganizerController

    /** Whether the screen is shown over the lock screen. */
    fun isOnLockScreen(): Boolean {
        val keyguard = requireActivity().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        return keyguard.isKeyguardLocked
    }

    fun openStoreRating() {
        val uri = Uri.parse("market://details?id=" + requireActivity().packageName)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PAGE_URL + requireActivity().packageName)))
        }
    }

    /** The store page of the app, to update it. */
    fun openStoreForUpdate() {
        openStoreRating()
    }

    fun openStore() {
        openSubscriptionFromMenu(0)
    }

    /** Opens the subscription screen on the page [pageIndex]. */
    fun openSubscriptionFromMenu(pageIndex: Int) {
        val intent = Intent(requireActivity(), SubscriptionActivity::class.java)
        intent.putExtra(SubscriptionActivity.PAGE_INDEX_KEY, pageIndex)
        intent.putExtra(SubscriptionActivity.ARG_SALE_MODE, YoModel.licenseManager.isSaleMode)
        startScreen(intent)
    }

    fun openLiveWallpaper() {
        val component = ComponentName(requireActivity().packageName, "yo.wallpaper.Wallpaper")
        val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, component)
        try {
            startScreen(intent)
        } catch (e: ActivityNotFoundException) {
            appWindow.afterNativeWindowClosed()
            startScreen(Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER))
        }
    }

    fun openOverflowMenu() {
        onBeforeNativeWindowOpen()
        overflowMenuController.open()
    }

    fun showShareMenu() {
        val info = locationInfo
        val text = if (info != null) info.formatTitle() else ""
        // the screen's picture and a short link to the app go with the place's name
        ShareController.instance.share(requireActivity(), text) { intent ->
            if (!isFinished) startScreen(Intent.createChooser(intent, null))
        }
    }

    fun showMessage(title: String, message: String) {
        AlertDialog.Builder(requireActivity()).setTitle(title).setMessage(message)
            .setPositiveButton(android.R.string.ok, null).show()
    }

    /** Opens other apps and web pages from the main screen. */
    val router = Router()

    inner class Router {
        /** Opens the app [packageName], or its store page when it is not installed. */
        fun openAppPackage(packageName: String, extra: String?) {
            val activity = requireActivity()
            val intent = activity.packageManager.getLaunchIntentForPackage(packageName)
            if (intent == null) {
                openUrl(STORE_PAGE_URL + packageName)
                return
            }
            if (extra != null) {
                intent.putExtra("extra", extra)
            }
            startActivity(intent)
        }

        fun openUrl(url: String) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: ActivityNotFoundException) {
                Log2.warn("MainFragment.openUrl(), no activity for $url")
            }
        }
    }

    /** The window's sounds; played through the sound pool of the landscape parts. */
    private class WindowSoundManager : SoundManager("sounds")

    companion object {
        /** Turned on by the app's debug start; the window logs more when set. */
        @JvmField
        var debugLogging = false

        private const val REQUEST_CODE_PERMISSIONS = 31
        private const val REQUEST_CODE_SETTINGS = 32
        private const val ACTION_ALARM_TRIGGERED = "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED"
        private const val STORE_PAGE_URL = "https://play.google.com/store/apps/details?id="

        /** Preprocessor lines for the shaders of the window's weather effects. */
        @JvmStatic
        fun defines(): String = createMacros()

        @JvmStatic
        fun createMacros(vararg names: String): String {
            val sb = StringBuilder()
            for (name in names) {
                sb.append("#define ").append(name).append('\n')
            }
            return sb.toString()
        }

        private fun getLandscapeView(fragment: MainFragment): Task2? = synchronized(fragment) { fragment.openLandscapeTask }

        /** Keeps [task] as the fragment's landscape task until it finishes. */
        private fun appReadyListener(fragment: MainFragment, task: Task2) {
            synchronized(fragment) {
                if (fragment.isFinished) task.cancel() else fragment.openLandscapeTask = task
            }
            task.onFinishSignal.add2(object : EventListener<Event> {
                override fun onEvent(event: Event) {
                    synchronized(fragment) {
                        if (fragment.openLandscapeTask === task) {
                            fragment.openLandscapeTask = null
                        }
                    }
                    // The task finishes on the GL thread; the progress view is the main thread's.
                    Clock.mainThread().post {
                        if (!fragment.isFinished) {
                            fragment.hideProgress()
                        }
                    }
                }
            })
        }

        private fun createLandscapeTaskFor(fragment: MainFragment, uri: Uri): TaskBuilder =
            ValriRaTaskFactory(uri, fragment)

        private fun startLandscapeTask(fragment: MainFragment, factory: TaskBuilder, showProgress: Boolean) {
            val task = factory.build()
            if (showProgress) {
                fragment.showProgress()
            }
            task.start()
        }

        private fun attachListenersFor(fragment: MainFragment) {
            val info = LocationInfoCollection.getOrNull(YoModel.locationManager.resolveId(YoModel.locationManager.selectedId))
            if (info != null) {
                fragment.setLocationInfo(info)
            }
        }
    }
}
