/*
 * Runs the wallpaper engine's startup as a task gated on host readiness and GL surface creation.
 * After both, glAfterHostReady runs once on the GL thread, guarded by glPrepared, and builds
 * preloadGroup. That group holds the UI atlas, the stage's texture repository, a manual
 * preloadTask and a per-location manual locationTask. The location id comes from a fixed home or
 * from geo detection. Selecting the location leads through PreloadFinishRunnable to finishPreload,
 * which starts the landscape load. When the group finishes, finishListener installs the atlas,
 * skin and wait screen, then calls engine.finishStartup.
 */
package yo.wallpaper

import app.host.startup.AppContext
import core.Logger
import notification.WallpaperOptions
import app.bridge.Analytics
import app.bridge.Callback2
import core.Clock
import app.bridge.ErrorReporter
import log.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DensityBuckets
import rs.lib.mp.task.ManualTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBase
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.ThreadSwitchTask
import app.layout2.DefaultSkin
import app.layout2.FontFamilies
import app.menu.FontStyle
import kotlin.math.roundToInt
import app.weather.landscape.LandscapeAtlasTask
import app.weather.landscape.WeatherStage
import time.TimeUtils
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeTask
import yo.lib.mp.gl.landscape.core.LandscapeTaskFactory
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.GeoLocationRequestTask

class WallpaperPreloadTask(val engine: Wallpaper.WallpaperEngine) : TaskBase() {

    /**
     * Child gate held open until onHostReady ends with done().
     */
    private lateinit var hostReadyTask: ManualTask
    private var preloadGroup: TaskBase? = null
    private var atlasTask: LandscapeAtlasTask? = null
    /**
     * Manual gate in preloadGroup that only finishPreload marks done; doFinish nulls it on cancel,
     * which makes posted glOnLocationKnown steps skip.
     */
    private var preloadTask: ManualTask? = null
    /**
     * Gate for the current location: glOnLocationKnown adds it, and the landscape load's finish
     * marks it done and clears it.
     */
    private var locationTask: ManualTask? = null
    private var landscapeLoadTask: LandscapeTask? = null
    var landscape: Landscape? = null

    private var surfaceCreatedTask: Task2? = null
    /**
     * Set in onHostReady on the main thread and read by onGLSurfaceCreated, which may run on
     * another thread.
     */
    @Volatile
    private var hostReady = false
    private var glPrepared = false
    /**
     * Last id passed to onLocationKnown; the same id again triggers no new GL work.
     */
    private var locationId: String? = null
    /**
     * Resolved in onLocationKnown and required to be non-null by preloadLandscape.
     */
    private var preloadLandscapeId: String? = null


    override fun doInit() {
        Log2.debug("WallpaperPreloadTask.doInit(), engine=" + engine)

        hostReadyTask = ManualTask()
        add(hostReadyTask)

        val surfaceCreatedTask = ManualTask()
        surfaceCreatedTask.name = "Surface Created"
        // Started here and marked done in onGLSurfaceCreated.
        surfaceCreatedTask.start()
        add(surfaceCreatedTask)
        this.surfaceCreatedTask = surfaceCreatedTask

        hostReadyTask.start()
        // onHostReady is deferred to the main thread and skipped if the task was cancelled
        // meanwhile.
        Clock.mainThread().post(object : Callback2 {
            override fun run() {
                if (isCancelled) return
                onHostReady()
            }
        })
    }

    /**
     * Called from PreloadFinishRunnable on the GL thread once location selection ends; a NaN day
     * date is only reported before the landscape load starts and the preload gate opens.
     */
    internal fun finishPreload() {
        engine.glThread.checkThread()


        if (TimeUtils.isNaN(engine.glModel.momentModel.day.date)) {
            ErrorReporter.Debug.report(IllegalStateException("Wallpaper, model.momentModel.day.date is NaN"))
        }

        preloadLandscape()

        checkNotNull(preloadTask).done()
    }

    /**
     * A null locationId means no fixed home was known, so a fast geo detection runs and
     * locationListener later supplies the id.
     */
    private fun glPreload(locationId: String?) {
        Log2.debug("Wallpaper.glPreload()")
        val renderer = engine.view.renderer
        val preloadGroup = TaskBase()
        this.preloadGroup = preloadGroup

        val atlasTask = LandscapeAtlasTask(renderer)
        this.atlasTask = atlasTask
        preloadGroup.add(atlasTask, false, "successive")

        val preloadTask = ManualTask()
        preloadTask.start()
        preloadGroup.add(preloadTask)
        this.preloadTask = preloadTask

        locationId?.let {
            glOnLocationKnown(locationId)
        } ?: run {
            // Location requests run on the main clock; the detection task joins the group wrapped
            // in a ThreadSwitchTask.
            Clock.get().post {
                if (engine.isDestroyed) return@post
                engine.requestBackgroundLocation()
                val locationManager = AppContext.getInstance().model.locationManager
                val locationTask = GeoLocationRequestTask(locationManager.geoLocationMonitor)
                locationTask.fastDetection = true
                locationTask.onFinishSignal.add(locationListener)
                preloadGroup.add(ThreadSwitchTask(locationTask, "Wallpaper.glPreload(), threadSwitch"), true)
            }
        }

        preloadGroup.add((engine.view.stage as WeatherStage).textures.repoTask, true)
        preloadGroup.onFinishCallback = finishListener
        preloadGroup.start()
    }

    fun isGlPrepared(): Boolean {
        return glPrepared
    }

    fun onGLSurfaceCreated() {
        // The first call nulls surfaceCreatedTask, so a repeated surface creation only logs a
        // warning.
        if (surfaceCreatedTask === null) {
            Logger.warning("App.onGLSurfaceCreated() called for the second time")
            return
        }
        if (isCancelled) return
        surfaceCreatedTask?.done()
        surfaceCreatedTask = null
        // The host's state and location as the surface comes: a host that is ready only later
        // starts GL itself (onHostReady), with the location that it knows by then.
        val hostReady = this.hostReady
        val locationId = this.locationId
        engine.glThread.post {
            if (isCancelled) return@post
            // Gl setup needs both the host and the surface; whichever of the two arrives last
            // starts glAfterHostReady.
            if (!hostReady) return@post
            // Skip if the onHostReady path got there first, since a second glAfterHostReady
            // throws.
            if (isGlPrepared()) return@post
            glAfterHostReady(locationId)
        }
    }

    private fun preloadLandscape() {
        val landscapeContext = engine.landscapeContext
        val landscapeId = checkNotNull(preloadLandscapeId) { "preloadLandscapeId is null" }
        Log2.debug("Wallpaper.preloadLandscape(), landscapeId=$landscapeId")
        val landscapeLoadTask =
            LandscapeTaskFactory.create(landscapeContext, landscapeId)
        // The landscape load's end releases locationTask from the group; checkNotNull requires
        // glOnLocationKnown to have run first.
        landscapeLoadTask.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                Log2.debug("Wallpaper, LandscapeLoadTask.onFinish()")
                checkNotNull(locationTask).let {
                    if (!it.isFinished) {
                        it.done()
                        this@WallpaperPreloadTask.locationTask = null
                    }
                }
            }
        }
        // A weather page already built on the wait screen is pointed at the landscape context's
        // location on the main clock, unless the engine is destroyed by then.
        val page = engine.view.waitScreenController.waitScreen.peekWeatherPage()
        page?.let {
            val id = checkNotNull(landscapeContext.getLocation().id)
            Clock.get().post {
                if (engine.isDestroyed) return@post
                page.selectLocation(id)
            }
        }
        this.landscapeLoadTask = landscapeLoadTask
        landscapeLoadTask.start()
    }


    /**
     * On cancel, preloadTask is dropped so posted GL steps bail out, and while the renderer runs a
     * live landscape load is cancelled on the GL thread.
     */
    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (isCancelled) {
            preloadTask = null
            if (engine.view.renderer.isRunning) {
                engine.glThread.post {
                    landscapeLoadTask?.let {
                        if (it.isRunning) {
                            it.cancel()
                        }
                        landscapeLoadTask = null
                    }
                }
            }
        }
    }

    /**
     * Resolves the landscape for the location and, when the location changes and the renderer
     * is initialized, continues on the GL thread.
     */
    private fun onLocationKnown(locationId: String) {
        Log2.debug("WallpaperPreloadTask.onLocationKnown(), locationId=$locationId")
        val landscapeManager = YoModel.landscapeManager
        val landscapeId = landscapeManager.findLandscapeIdForLocationId(locationId)
        // "#random" first goes through the random controller's seeCurrent; resolving then gives a
        // concrete id or null.
        if (landscapeId == "#random") {
            landscapeManager.randomController.seeCurrent()
        }
        preloadLandscapeId = landscapeManager.resolveLandscapeIdOrNull(landscapeId)
        // Only a changed id posts GL work: a first "#home" replaces null and posts
        // glOnLocationKnown, while a repeated "#home" only resolves the landscape again.
        if (this.locationId != locationId) {
            this.locationId = locationId
            if (engine.view.renderer.isRunning) {
                engine.glThread.post {
                    if (engine.isDestroyed) return@post
                    // Before glPreload has created preloadTask nothing runs here; glPreload then
                    // uses the stored id itself.
                    if (preloadTask == null) return@post
                    glOnLocationKnown(locationId)
                }
            }
        }
    }

    private fun glAfterHostReady(locationId: String?) {
        Log2.debug("Wallpaper.glAfterHostReady()")
        if (glPrepared) {
            throw IllegalStateException("glAfterHostReady() called for the second time")
        }
        glPrepared = true
        engine.setupScene()
        glPreload(locationId)
    }

    /**
     * With a fixed home, "#home" is known before GL starts; without one, locationId stays null and
     * glPreload requests detection.
     */
    private fun onHostReady() {
        engine.subscribeListeners()

        val locationManager = AppContext.getInstance().model.locationManager
        val fixedHome = locationManager.fixedHomeId

        if (fixedHome != null) {
            onLocationKnown("#home")
        }
        // set once the location is known: the GL thread may read both at once
        hostReady = true

        val locationId = this.locationId

        // If the renderer is not running yet, onGLSurfaceCreated starts GL later, because it will
        // then see hostReady set.
        if (engine.view.renderer.isRunning) {
            engine.glThread.post {
                if (engine.isDestroyed) return@post
                if (isGlPrepared()) return@post
                glAfterHostReady(locationId)
            }
        }

        Clock.get().post {
            engine.controller.onHostReady()
        }

        hostReadyTask.done()
    }

    /**
     * Handles "location knows" event, preloads landscape for this location.
     */
    private fun glOnLocationKnown(locationId: String) {
        Logger.info("Wallpaper.glOnLocationKnown(), locationId=${locationId}, isPreview=${engine.isPreview}")
        if (engine.isDestroyed) return

        // Each known location adds a fresh gate; checkNotNull requires glPreload to have built the
        // group.
        val locationTask = ManualTask()
        locationTask.start()
        checkNotNull(preloadGroup).add(locationTask)
        this.locationTask = locationTask
        Clock.get().post {
            if (engine.isDestroyed) return@post
            Log2.debug("Wallpaper, selecting location, locationId=${locationId}, isPreview=${engine.isPreview}")
            // Selection runs on the main clock; PreloadFinishRunnable then returns to the GL
            // thread for finishPreload.
            engine.glModel.location.select(locationId, PreloadFinishRunnable(this))
        }
    }

    private val finishListener = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val group = checkNotNull(preloadGroup)
            // Detaching first means any later finish of this group does not call back here.
            group.onFinishCallback = null
            if (engine.isDestroyed) return
            if (event.task.isCancelled) {
                return
            }

            // Full screen is logged as the inverse of the shift option, so with shift enabled the
            // value is "false".
            val fullScreenParams = HashMap<String, String>()
            fullScreenParams["value"] = (!WallpaperOptions.shift.isEnabled()).toString()
            Analytics.logEvent("wallpaper_full_screen", fullScreenParams)
            val darkGlassParams = HashMap<String, String>()
            darkGlassParams["value"] = WallpaperOptions.isDarkGlass.toString()
            Analytics.logEvent("wallpaper_dark_glass", darkGlassParams)

            val atlasTask = checkNotNull(this@WallpaperPreloadTask.atlasTask)
            val atlas = atlasTask.atlasTexture
            // A missing atlas is fatal: an outOfMemory error is rethrown as its OutOfMemoryError
            // cause with the density name attached, and any other error becomes an
            // IllegalStateException.
            if (atlas == null) {
                val error = checkNotNull(atlasTask.atlasTask.error)
                if (!"outOfMemory".equals(error.id)) {
                    throw IllegalStateException("uiAtlas is null")
                }
                val debug = ErrorReporter.Debug
                debug.setExtra("source", "UiAtlas load error")
                debug.setExtra("uiDpiId", DensityBuckets.INSTANCE.densityNames[atlasTask.resolutionLevel])
                throw error.cause as OutOfMemoryError
            }
            val weatherStage = engine.view.stage as WeatherStage
            weatherStage.setUiAtlas(atlas)

            group.remove(atlasTask)
            atlasTask.onReady()

            val uiManager = engine.view.stage.uiManager
            // The wait screen copies its font styles from this skin; with a pixel ratio of 2.5,
            // the temperature size set next is 100.
            val skinController = DefaultSkin(uiManager)
            // The temperature takes the default face at 40 dp, as in the main window.
            skinController.temperatureFontStyle = FontStyle(FontFamilies.defaultFont(), (40 * uiManager.pixelRatio).roundToInt())
            uiManager.controller = skinController
            val waitScreen = engine.view.waitScreenController.also { it.show() }.waitScreen
            waitScreen.mediumFontStyle = skinController.mediumFontStyle
            waitScreen.temperatureFontStyle = skinController.temperatureFontStyle

            // Taking the landscape and dropping the load task means doFinish no longer has a load
            // to cancel.
            landscape = checkNotNull(landscapeLoadTask).landscape
            landscapeLoadTask = null

            engine.finishStartup()
        }
    }

    /**
     * Runs when geo detection finishes: the result is stored as the first auto-detected location,
     * applied, then handled as "#home".
     */
    private val locationListener = EventListener<Event> { event ->
        val locationTask = (event as TaskEvent).task as GeoLocationRequestTask
        val model = AppContext.getInstance().model

        val locationManager = model.locationManager
        locationManager.addFirstAutoDetectedLocation(locationTask.locationInfo)
        locationManager.apply()
        onLocationKnown("#home")
    }
}
