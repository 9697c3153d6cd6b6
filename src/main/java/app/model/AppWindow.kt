/*
 * Drives a window's life cycle around a GL scene: start and stop, pause and resume, a one-time
 * preload, and the choice of which location and landscape are shown. Work is split between the
 * main thread and the GL thread. One thread changes state and posts follow-up steps to the other,
 * and posted blocks check the disposed flag before doing anything. Pause requests on the scene
 * ticker are counted in stepCount: starting content, stopping content and opening or closing
 * native windows each add or release one step. After preload, changes to the selected location
 * pass through updateLandscape to reselectLocation, which starts a location selection or a
 * landscape load task.
 */
package app.model

import app.sound.SoundManager
import rs.lib.mp.pixi.TextureAtlas
import yo.lib.mp.gl.landscape.core.LandscapeHost
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.core.OpenLandscapeTask
import yo.lib.mp.model.LandscapeManager
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.RandomLandscapeController
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.LocationManagerDelta
import yo.lib.mp.model.location.moment.MomentController
import yo.lib.mp.model.location.weather.LocationWeather
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import app.bridge.BuildFlags
import app.bridge.Callback2
import app.bridge.ErrorReporter
import log.Log2
import core.Clock
import time.TimeUtils
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ThreadController
import app.wait.WaitScreen
import app.wait.WaitPage
import sensor.AccelerometerController
import app.gl.GlView
import kotlin.math.abs

/**
 * Subclasses supply the content hooks at the end, and the base class calls each from its matching
 * step: onStartContent from startContent, onStopContent from stopContent, and onPreloadFinished
 * from onPreloadFinish before afterPreload runs on the GL thread.
 */
abstract class AppWindow(clientItem: String) {

    /**
     * Must be assigned before any method that posts to it, since lateinit access before assignment
     * throws.
     */
    lateinit var glThreadController: ThreadController
    /**
     * The landscape load in flight; its finish callback clears this only if no newer load has
     * replaced it.
     */
    protected var landscape: OpenLandscapeTask? = null
    /** The landscape being opened now, null when none is loading. */
    val currentLandscapeTask: OpenLandscapeTask?
        get() = landscape
    /**
     * The location selection in flight; while it runs, reselectLocation compares targets with its
     * id instead of the shown location.
     */
    protected var selectTask: SelectLocationTask? = null
    lateinit var pixiStage: TextureAtlas
    lateinit var accelerometerController: AccelerometerController
    lateinit var guideController: GuideController
    lateinit var gameController: GameController
    /**
     * Number of open native windows; afterNativeWindowClosed resets it to 0 if it goes negative.
     */
    private var nativeWindowCounter = 0
    var viewWidth = 0
    /** Height of the system status bar over the window, in pixels (0 when the window is full screen). */
    var statusBarHeight = 0f
    /** How the window is shown: 0 normal, 1 in split screen, 2 in picture-in-picture. */
    var windowMode = 0
        private set
    private var viewHeight = 0
    private var goLivePending = false

    /** Whether the moment is about to be brought back to live (once the content starts). */
    fun isLiveTransitionPending(): Boolean = goLivePending
    /**
     * The repeat weather loader made by loadWeather; once it is set, later calls do not make
     * another.
     */
    private var pendingRunnable: Runnable? = null
    lateinit var glModel: GlModel
    lateinit var glView: GlView
    lateinit var soundManager: SoundManager
    var ready = false
    /**
     * Set in onPreloadFinish after a successful preload, once the listeners that dispose later
     * removes have been added.
     */
    var loaded = false
        private set
    /**
     * Set on the GL thread by afterPreload; the landscape and location methods throw until then,
     * and adjustSteps only touches the ticker afterwards.
     */
    var preloaded = false
        private set
    /**
     * Gates the GL posts in setViewSize, updateLandscape and afterNativeWindowClosed, and whether
     * dispose disposes the GL thread controller.
     */
    var contentActive: Boolean = false
    var loading = false
    /**
     * True between onEnterBackground and onExitBackground; while it is set, afterPreload leaves a
     * pending go-live for later.
     */
    private var backgrounded = false
    /**
     * Checked by posted blocks, so work queued before dispose does nothing after it.
     */
    private var disposed = false
    var preloadTask: PreloadTask? = null
    val clientId: String

    val onLaunch = Signal()
    val onReady = Signal()
    val onPreloadComplete = Signal()
    val onContentChanged = Signal()
    val onStarted = Signal()
    val onStopped = Signal()
    val onResumed = Signal()
    val onPaused = Signal()
    val onNativeWindowOpen = Signal()
    val onNativeWindowClosed = Signal()
    val onHomeSelected = Signal()
    /**
     * Dispatched on the GL thread, and only while content is active.
     */
    val onSizeChanged = Signal()
    /**
     * Dispatched on the back key; a listener that handles it marks the event consumed.
     */
    val onBack = Signal<Event>()
    var state = 1
    /**
     * Starts true, so content does not start before onStart; if it is still true when preload
     * ends, onPreloadFinish stops content at once.
     */
    var stopped = true
        private set
    /**
     * Starts true; resume clears it and pause sets it. While it is set, updateLandscape ignores
     * random landscape switches.
     */
    var paused = true
        private set
    val appModel: AppModel = AppModel()
    /**
     * Pause steps held, starting at 1 for the stopped state that startContent releases; before
     * preload only this count changes and the ticker is left alone.
     */
    protected var stepCount = 1
        private set
    private val parallaxListener: EventListener<Any?>
    private val locationListener: EventListener<Event>
    private val nativeListener: WaitPage.Callback
    private val randomListener: EventListener<Any?>
    private val selectTaskListener: Task2.FinishCallback
    /**
     * Attached to the accelerometer in onPreloadFinish and removed in dispose; it ignores the
     * events it receives.
     */
    private val sensorListener = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
        }
    }

    init {
        clientId = clientItem
        val model = YoModel

        // High-accuracy geolocation is asked for only while resumed; if the location manager has
        // not started yet, the check waits for its onStart.
        if (model.locationManager.isStarted) {
            if (!this.paused) {
                requestHighAccuracy2()
            }
        } else {
            model.locationManager.onStart.addLambda {
                if (!this.paused) {
                    requestHighAccuracy2()
                }
            }
        }

        parallaxListener = object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                updateParallax()
            }
        }

        locationListener = object : EventListener<Event> {
            override fun onEvent(value: Event) {
                // Home or info changes of the shown location update the landscape on the main
                // thread. The update is skipped while a selection is in flight, because that
                // task's finish selects the location through the location manager.
                if (disposed) return
                val event = value as DeltaEvent
                val delta = event.value as LocationDelta
                if (delta.home || delta.info) {
                    if (selectTask != null) return
                    Clock.mainThread().post {
                        // Checked again because dispose can run between posting and running.
                        if (disposed) return@post
                        updateLandscape(false)
                    }
                }
            }
        }

        nativeListener = object : WaitPage.Callback {
            override fun onComplete(value: Boolean) {
                // The wait page's completion is passed on as onContentChanged, dispatched on the
                // main thread.
                notifyContentChanged()
            }
        }

        randomListener = object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                // Only attached while the selected place uses the random landscape and the window
                // is resumed; each switch reloads the landscape.
                Log2.debug("onRandomLandscapeChange(), currentId=${YoModel.landscapeManager.randomController.currentId}")
                updateLandscape(false)
            }
        }

        selectTaskListener = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                val task: SelectLocationTask = event.task as SelectLocationTask
                // Cleared only when this is still the current task, since selectLocation may
                // already have replaced it with a newer one.
                if (task === selectTask) {
                    selectTask = null
                }
                // A cancelled or failed selection leaves the location manager untouched.
                if (task.isCancelled) return
                val error = task.error
                if (error != null) {
                    return
                }
                glView.scene.ticker.reset()
                // The manager is changed on the main thread, and only when its selection differs,
                // so an id that is already selected is not applied again.
                val id = LocationId.normalizeId(task.locationId)
                Clock.mainThread().post {
                    val locationManager: LocationManager = YoModel.locationManager
                    if (locationManager.selectedId != id) {
                        locationManager.selectLocation(id, true)
                        locationManager.apply()
                    }
                }
            }

        }
    }

    private fun startContent() {
        // Main thread only. The accelerometer and the hook run here at once; releasing one pause
        // step and playing the model happen later on the GL thread.
        Clock.mainThread().checkThread()
        if (logEnabled) {
            Log2.debug("YoWindow.startContent()")
        }

        accelerometerController.setEnabled(true)
        onStartContent()
        glThreadController.post {
            if (disposed) return@post
            adjustSteps(-1)
            glModel.setPlaying(true)
        }
    }

    /**
     * Mirror of startContent: one pause step is added on the GL thread, and the hook runs on the
     * main thread right after posting.
     */
    private fun stopContent() {
        Clock.mainThread().checkThread()
        if (logEnabled) {
            Log2.debug("YoWindow.stopContent()")
        }

        accelerometerController.setEnabled(false)
        glThreadController.post {
            if (disposed) return@post
            if (logEnabled) {
                Log2.debug("YoWindow.stopContent(), before requestPause()")
            }
            adjustSteps(1)
            glModel.setPlaying(false)
        }
        onStopContent()
    }

    private fun notifyContentChanged() {
        Clock.mainThread().post {
            if (disposed) return@post
            onContentChanged.dispatch(null)
        }
    }

    /**
     * Runs on the GL thread, posted by onPreloadFinish; a cancelled preload stops here and leaves
     * preloaded false.
     */
    private fun afterPreload() {
        val task = preloadTask ?: error("Required value was null.")
        if (task.isCancelled) {
            Log2.debug("YoWindow.afterPreload(), isPreloadCancelled")
            return
        }
        this.preloaded = true
        // The task is applied to the view, then onPreloadCleanup runs, and only then is the task
        // disposed and cleared.
        this.glView.applyPreload(task)
        this.onPreloadCleanup()
        task.dispose()
        this.preloadTask = null
        // Changes of the shown location are only listened to from this point.
        this.glModel.location.onChange.add(this.locationListener)
        this.onPreloadComplete.dispatch(null)
        this.glView.scene.ticker.reset()
        // Starting content goes back to the main thread, which startContent checks; while stopped,
        // onStart starts it later instead.
        Clock.mainThread().post {
            if (!this.stopped) {
                this.startContent()
            }
        }
        // While in the background, a pending go-live waits for onExitBackground.
        if (!this.backgrounded) {
            this.goLiveIfPending()
        }
        this.scheduleStartup()
    }

    private fun reselectLocation(targetLocationId: String, targetLandscapeId: String, reload: Boolean, immediate: Boolean) {
        val locationId: String = glModel.location.getId()
        val selectTask: SelectLocationTask? = this.selectTask
        if ((if (selectTask != null) selectTask.locationId else locationId) != targetLocationId) {
            selectLocation(targetLocationId, immediate)
            return
        }
        if (this.selectTask != null) {
            return
        }
        var landscapeId: String = glView.scene.landscapeHost.landscape.getLandscapeInfo()?.id ?: ""
        val openLandscapeTask: OpenLandscapeTask? = this.landscape
        if (openLandscapeTask != null) {
            landscapeId = openLandscapeTask.landscapeId
        }
        if (!reload) {
            val companion: LandscapeInfo.Companion = LandscapeInfo.Companion
            if (normalizeLandscapeId(landscapeId) == normalizeLandscapeId(targetLandscapeId)) {
                return
            }
        }
        this.loadLandscape(targetLandscapeId, immediate)
    }

    /**
     * On the GL thread, after the preload has been applied to the view, routes the wait page's
     * completion to nativeListener.
     */
    private fun scheduleStartup() {
        this.glThreadController.post(object : Callback2 {
            override fun run() {
                if (disposed) return
                glView.controller.waitPage.setCallback(nativeListener)
            }
        })
    }

    /**
     * Clears the flag before going live, so a second call does nothing until the flag is set
     * again.
     */
    private fun goLiveIfPending() {
        if (this.goLivePending) {
            this.goLivePending = false
            this.glModel.momentController.goLive()
        }
    }

    // Positive values request pauses, negative ones release them
    private fun adjustSteps(required: Int) {
        // Example: required 2 requests two pauses and adds 2 to stepCount; required -1 releases
        // one pause and subtracts 1.
        if (preloaded) {
            val program =
                glView.scene.ticker
            for (unused in 0 until abs(required)) {
                if (required > 0) {
                    program.requestPause()
                } else {
                    program.releasePause()
                }
            }
        }
        this.stepCount += required
    }

    /**
     * Only a full change, a new geolocation, a home change or a changed selection updates the
     * landscape, and these updates are immediate.
     */
    private fun onLocationManagerDelta(e: Event?) {
        val event = e as DeltaEvent
        val delta = event.value as LocationManagerDelta
        if (delta.all || delta.lastGeoLocation || delta.home || delta.selection) {
            updateLandscape( true)
        }
    }

    private fun releaseHighAccuracy2() {
        val locationManager: LocationManager = YoModel.locationManager
        locationManager.geoLocationMonitor.releaseHighAccuracy()
    }

    protected fun requestHighAccuracy2() {
        val locationManager: LocationManager = YoModel.locationManager
        locationManager.geoLocationMonitor.requestHighAccuracy()
    }

    private fun updateParallax() {
        // Follows the general parallax option, but headless builds never enable it.
        accelerometerController.setParallaxEnabled(GeneralOptions.parallax.isEnabled && !BuildFlags.headless)
    }

    private fun selectHomeLocation() {
        val locationManager: LocationManager = YoModel.locationManager
        // The selection is made and applied before onHomeSelected, so listeners already see the
        // new selection.
        locationManager.selectLocation("#home", true)
        locationManager.apply()
        onHomeSelected.dispatch(null)
    }

    val momentController: MomentController
        get() = glModel.momentController

    val nativeWindowCount: Int
        get() = nativeWindowCounter

    /**
     * Seeds the counter with windows that are already open, and only while it is still 0;
     * otherwise the value is logged and an exception is thrown. Each seeded window adds one pause
     * step on the GL thread.
     */
    fun initNativeWindowCounter(count: Int) {
        val current = nativeWindowCounter
        if (current != 0) {
            ErrorReporter.logInt("myNativeWindowCounter", current)
            throw IllegalStateException("myNativeWindowCounter is not 0")
        }
        nativeWindowCounter = count
        onNativeWindowOpen.dispatch(null)
        glThreadController.post {
            if (disposed) return@post
            adjustSteps(count)
        }
    }

    /**
     * Main thread only, and throws while the location has no main id. Loads the current weather
     * and the forecast as a manual request with no delay.
     */
    fun loadWeather() {
        Clock.mainThread().checkThread()
        val location: Location = this.glModel.location
        if (location.getMainId() == null) {
            throw RuntimeException("Location is not initialized yet, App.isDisposing=" + this.disposed)
        }
        val weather: LocationWeather = location.weather
        weather.loadWeather(location, true, 0L, true)
        // With weatherUpdates on, a second loader is stored in pendingRunnable and run at once; it
        // is made only on the first such call.
        if (weatherUpdates && pendingRunnable == null) {
            this.pendingRunnable = object : Runnable {
                override fun run() {
                    if (disposed) return
                    weather.loadWeather(location, true, 0L, true)
                }
            }.also { it.run() }
        }
    }

    /**
     * Requires preload. A load for the same id that is already in flight is returned instead of
     * started again; a load for another id is cancelled first.
     */
    fun loadLandscape(landscapeId: String, immediate: Boolean): OpenLandscapeTask {
        if (!preloaded) {
            throw IllegalStateException("still preloading")
        }
        val openLandscapeTask: OpenLandscapeTask? = this.landscape
        if (openLandscapeTask != null) {
            if (openLandscapeTask.landscapeId == landscapeId) {
                return openLandscapeTask
            }
            openLandscapeTask.cancel()
        }
        val landscapeView: LandscapeHost = glView.scene.landscapeHost
        val openLandscapeTask2 = OpenLandscapeTask(landscapeView, landscapeId)
        openLandscapeTask2.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                if (landscape === openLandscapeTask2) {
                    landscape = null
                }
            }
        }
        glView.controller.startTask(openLandscapeTask2, immediate)
        this.landscape = openLandscapeTask2
        return openLandscapeTask2
    }

    /**
     * GL thread only and only after preload. A null id is logged and ignored, and the id already
     * shown does nothing. A selection in flight is cancelled and replaced, so only the newest one
     * keeps running.
     */
    fun selectLocation(locationId: String?, immediate: Boolean) {
        glThreadController.checkThread()
        if (!preloaded) {
            throw IllegalStateException("still preloading")
        }
        if (locationId == null) {
            Log2.warn("atomicSelectLocation(), locationId=null, skipped")
            return
        }
        val location: Location = this.glModel.location
        if (location.getId() == locationId) {
            return
        }
        val landscapeView: LandscapeHost = this.glView.scene.landscapeHost
        val selectLocationTask = SelectLocationTask(location, landscapeView, locationId)
        this.selectTask?.cancel()
        this.selectTask = selectLocationTask
        selectLocationTask.onFinishCallback = this.selectTaskListener

        val landscape = glView.controller.waitPage
        val screen: WaitScreen = landscape.screen
        // The wait screen is prepared on the calling GL thread, while showing the location is
        // posted to the main thread.
        screen.prepare()
        Clock.mainThread().post {
            if (disposed) return@post
            screen.showLocation(locationId)
        }
        glView.controller.startTask(selectLocationTask, immediate)
    }

    fun isDisposed() = disposed

    fun closeNativeWindow() {
        afterNativeWindowClosed()
    }

    fun performAction() {
        onAction()
    }

    /**
     * Main thread only. The counter drops by one, and a count below 0 is reported and reset to 0.
     * While content is active and resume is set, one pause step is released on the GL thread,
     * matching the step beforeNativeWindowOpen added.
     */
    fun afterNativeWindowClosed(resume: Boolean = true) {
        if (logEnabled) {
            Log2.debug("YoWindow.afterNativeWindowClosed(), nativeWindowCounter=" + this.nativeWindowCounter)
        }
        Clock.mainThread().checkThread()
        val i: Int = this.nativeWindowCounter - 1
        this.nativeWindowCounter = i
        if (i < 0) {
            ErrorReporter.setInt("nativeWindowCounter", i)
            ErrorReporter.reportException(IllegalStateException("nativeWindowCounter < 0"))
            this.nativeWindowCounter = 0
        }
        this.onNativeWindowClosed.dispatch(null)
        if (!this.contentActive) {
            return
        }
        this.glThreadController.post {
            if (this.disposed) {
                return@post
            }
            if (resume) {
                this.adjustSteps(-1)
            }
        }
    }

    /**
     * A second pause only logs a warning. High accuracy is released only once the location manager
     * has loaded, and the random landscape listener is detached so switches are ignored while
     * paused.
     */
    fun pause() {
        if (logEnabled) {
            Log2.debug("App.pause()")
        }

        if (this.paused) {
            Log2.warn("App.pause(), already paused")
            return
        }
        this.paused = true

        val locationManager: LocationManager = YoModel.locationManager
        if (locationManager.loadTask.isSuccess()) {
            releaseHighAccuracy2()
        }

        val randomController: RandomLandscapeController = YoModel.landscapeManager.randomController
        if (randomController.onSwitch.hasListener(this.randomListener)) {
            randomController.onSwitch.remove(this.randomListener)
        }

        onPaused.dispatch(null)
        onPauseContent()
    }

    /**
     * A cancelled, disposed or failed preload returns early. A failure is reported and leaves
     * loaded false, so dispose skips removing the listeners added below.
     */
    fun onPreloadFinish() {
        val task: PreloadTask = preloadTask ?: error("Required value was null.")
        if (logEnabled) {
            Log2.debug("YoWindow.onPreloadFinish()")
        }

        if (task.isCancelled) {
            if (logEnabled) {
                Log2.debug("YoWindow.onPreloadFinish(), cancelled")
            }
            return
        }

        if (disposed) {
            return
        }

        task.getError()?.let {
            Log2.warn("Preload task finished with an error, error=$it")
            ErrorReporter.setString("error", it.toString())
            ErrorReporter.reportException(IllegalStateException("Preload task finished with an error"))
            return
        }
        loaded = true

        // Created before the stopContent call below, which disables it; enabled only while the
        // window is started.
        accelerometerController = AccelerometerController()
        val accelerometer = accelerometerController
        accelerometer.onChange.add(sensorListener)
        accelerometer.setEnabled(!stopped)

        val model = YoModel
        // These subscriptions are removed in dispose when loaded is true.
        model.locationManager.onChange.addLambda(::onLocationManagerDelta)
        model.licenseManager.updateUnlimited()
        model.options.onChange.add(this.parallaxListener)
        updateParallax()

        if (stopped) {
            stopContent()
        }
        // Told before afterPreload is posted: afterPreload, on the GL thread, disposes the task that
        // onPreloadFinished still reads.
        onPreloadFinished()

        glThreadController.post {
            if (disposed) return@post
            afterPreload()
        }
        // A place selected while the window loaded (an intent's place whose info came late) is shown once preloaded.
        if (model.locationManager.selectedId != glModel.location.getId()) updateLandscape(true)
    }

    /**
     * The stored timestamp is read by onExitBackground to measure time away.
     */
    fun onEnterBackground() {
        backgrounded = true
        GeneralSettings.setAppPauseTimestamp(TimeUtils.now())
    }

    /**
     * Clears paused, warning if it was already clear, and asks for high accuracy once the location
     * manager has started. After preload it goes live on the GL thread if a go-live is pending,
     * and refreshes the landscape, which also reattaches the random listener.
     */
    fun resume() {
        if (logEnabled) {
            Log2.debug("App.resume()")
        }

        if (paused) {
            paused = false
        } else {
            Log2.warn("App.resume(), already resumed")
        }

        val manager: LocationManager = YoModel.locationManager
        if (manager.isStarted) requestHighAccuracy2()

        onResumed.dispatch(null)

        if (preloaded) {
            glThreadController.post { goLiveIfPending() }
            updateLandscape(false)
        }

        onResume()
    }

    fun onExitBackground() {
        backgrounded = false
        val now = TimeUtils.now()
        // Example for a release build: after 90 s away, 90000 exceeds goLiveDelay 60000, so a
        // go-live is pending, but it does not exceed homeDelay 120000, so the selection stays.
        // After 3 minutes away, both happen. Debug builds use 2 s and 5 s.
        if (!TimeUtils.isUndefined(GeneralSettings.getAppPauseTimestamp())) {
            if (now - GeneralSettings.getAppPauseTimestamp() > homeDelay) {
                selectHomeLocation()
            }
            if (now - GeneralSettings.getAppPauseTimestamp() > goLiveDelay) {
                goLivePending = true
            }
        }

        // Before preload the flag stays set, and afterPreload consumes it.
        if (preloaded) {
            glThreadController.post { goLiveIfPending() }
        }
    }

    /**
     * Fixed-landscape and headless builds keep their landscape. The id is looked up for the
     * selected location and then resolved; the random listener stays attached only while that id
     * is "#random" and the window is resumed.
     */
    fun updateLandscape(immediate: Boolean) {
        var locationId: String
        var landscapeId: String?

        if (BuildFlags.fixedLandscape || BuildFlags.headless) {
            return
        }
        val locationManager: LocationManager = YoModel.locationManager
        locationId = locationManager.selectedId
        val landscapeManager: LandscapeManager = YoModel.landscapeManager

        landscapeId = landscapeManager.findLandscapeIdForLocationId(locationId)
        val randomController = landscapeManager.randomController

        var randomLandscapeListenerSet = randomController.onSwitch.hasListener(this.randomListener)
        if ("#random" == landscapeId && !this.paused) {
            if (!randomLandscapeListenerSet) {
                randomController.onSwitch.add(this.randomListener)
            }
            randomController.seeCurrent()
        } else if (randomLandscapeListenerSet) {
            randomController.onSwitch.remove(this.randomListener)
        }
        landscapeId = landscapeManager.resolveLandscapeId(landscapeId)

        // A reload requested on the landscape's info is read here and cleared, so it triggers a
        // single reload.
        var reloadPending: Boolean = false
        val info: LandscapeInfo? = LandscapeInfoCollection.get(landscapeId)
        if (info != null) {
            reloadPending = info.isReloadPending()
            if (reloadPending) {
                info.setReloadPending(false)
            }
        }
        // The switch itself runs on the GL thread with copies of these values, and only while
        // content is active.
        if (contentActive) {
            val lid: String = landscapeId
            val lil: String = locationId
            val reloadPending2 = reloadPending
            glThreadController.post {
                if (disposed) return@post
                reselectLocation(lil, lid, reloadPending2, immediate)
            }
        }
    }

    /**
     * Main thread only; the size is stored even while content is inactive, and only the signal is
     * held back.
     */
    fun setViewSize(width: Int, height: Int) {
        Clock.mainThread().checkThread()
        this.viewWidth = width
        this.viewHeight = height
        if (!contentActive) {
            return
        }
        this.glThreadController.post {
            this.onSizeChanged.dispatch(null)
        }
    }

    fun openNativeWindow() {
        beforeNativeWindowOpen()
    }

    @Suppress("UNUSED")
    fun onStart() {
        if (logEnabled) {
            Log2.debug("App.onStart()")
        }

        if (stopped) {
            stopped = false
        } else {
            Log2.warn("App.onStart(), already started")
        }

        this.onStarted.dispatch(null)
        preloadTask?.onAppStart()
        if (preloaded && !disposed) {
            startContent()
        }
    }

    /**
     * Main thread only. The counter rises even when requestPause is false; only with requestPause
     * is a pause step added on the GL thread.
     */
    fun beforeNativeWindowOpen(requestPause: Boolean = true) {
        if (logEnabled) {
            Log2.debug("YoWindow.beforeNativeWindowOpen(), myNativeWindowCounter=" + this.nativeWindowCounter)
        }

        Clock.mainThread().checkThread()
        this.nativeWindowCounter++
        onNativeWindowOpen.dispatch(null)

        this.glThreadController.post {
            if (logEnabled) {
                Log2.debug("YoWindow.beforeNativeWindowOpen(), before requestPause()")
            }
            if (disposed) {
                return@post
            }
            if (requestPause) {
                adjustSteps(1)
            }
        }
    }

    @Suppress("UNUSED")
    fun onStop() {
        if (logEnabled) {
            Log2.debug("App.onStop()")
        }

        if (stopped) {
            Log2.warn("App.onStop(), already stopped")
        }
        stopped = true

        this.onStopped.dispatch(null)
        preloadTask?.onAppStop()
        if (preloaded && !disposed) {
            stopContent()
        }
    }

    /**
     * Setting disposed turns queued blocks into no-ops. The tasks are cancelled and cleared, then
     * listeners are removed by stage: the location listener only if afterPreload ran, and the
     * manager, accelerometer and options listeners only if onPreloadFinish loaded. onDispose runs
     * last.
     */
    fun dispose() {
        if (contentActive) glThreadController.dispose()
        disposed = true
        preloadTask?.cancel()
        this.preloadTask = null
        selectTask?.cancel()
        this.selectTask = null
        landscape?.cancel()
        this.landscape = null

        val model = YoModel
        val randomController = model.landscapeManager.randomController
        if (randomController.onSwitch.hasListener(this.randomListener)) {
            randomController.onSwitch.remove(this.randomListener)
        }
        if (preloaded) {
            glModel.location.onChange.remove(this.locationListener)
        }
        if (loaded) {
            model.locationManager.onChange.removeLambda(::onLocationManagerDelta)
            accelerometerController.onChange.remove(this.sensorListener)
            accelerometerController.setEnabled(false)
            model.options.onChange.remove(this.parallaxListener)
        }
        onDispose()
    }

    /**
     * True while at least one native window is counted as open.
     */
    val nativeWindowOpen: Boolean
        get() {
            return this.nativeWindowCounter > 0
        }

    open fun onDispose() {
    }

    protected abstract fun onPauseContent()

    protected abstract fun onResume()

    protected abstract fun onStartContent()

    protected abstract fun onStopContent()

    protected abstract fun onPreloadFinished()

    protected abstract fun onAction()

    protected abstract fun onPreloadCleanup()

    companion object {
        // Turns on the extra loader in loadWeather.
        @JvmField
        var weatherUpdates = false
        // Thresholds in milliseconds for time spent in the background, checked in
        // onExitBackground.
        private val goLiveDelay = (if (BuildFlags.debug) 2000 else 60000).toLong()
        val homeDelay = (if (BuildFlags.debug) 5000 else 120000).toLong()
        // Gates the debug logs of the life-cycle methods.
        @JvmField
        var logEnabled = true
    }
}

/**
 * Landscape ids are compared without the scheme's security and a trailing slash, so "http://x/l/1"
 * and "https://x/l/1/" name the same landscape.
 */
private fun normalizeLandscapeId(id: String): String =
    id.trim().replaceFirst("https://", "http://").removeSuffix("/")

/**
 * Loads the location's weather now: the current weather, and the forecast too when [forecast] is
 * set. Each load asks again for the request that the location keeps, as [manual] and after
 * [delayMs].
 */
private fun LocationWeather.loadWeather(location: Location, manual: Boolean, delayMs: Long, forecast: Boolean) {
    // Only the current-weather updater without forecast; with it, current first and then forecast.
    val updaters = if (forecast) listOf(current, this.forecast) else listOf(current)
    for (updater in updaters) {
        // Updaters that keep no request are skipped.
        val request = updater.request ?: continue
        // A new request is built for each load, so manual, delay and client item are set on it
        // rather than on the kept request.
        val r = WeatherRequest(request.locationId, request.requestId, request.providerId)
        r.manual = manual
        r.downloadDelay = delayMs
        r.clientItem = location.clientItem
        r.stationId = request.stationId
        r.params = request.params
        updater.load(r)
    }
}
