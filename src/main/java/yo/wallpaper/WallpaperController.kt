package yo.wallpaper

import app.host.startup.AppContext
import app.host.startup.LocationEvent
import app.model.SelectLocationTask
import notification.WallpaperOptions
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task2
import sensor.AccelerometerController

/**
 * A wallpaper engine's controller ([engine]): the accelerometer that tilts its
 * landscape, the location it shows, and the wallpaper options that its screen follows.
 * [enabled] turns the live wallpaper on or off for the whole app.
 */
class WallpaperController(val engine: Wallpaper.WallpaperEngine) {
    val accelerometer = AccelerometerController()

    /** The running switch to another location, if any. */
    var locationTask: Task2? = null
    private var locationId: String? = null

    private val optionsListener = EventListener<Any?> {
        if (engine.isDestroyed || !engine.view.renderer.isRunning) return@EventListener
        engine.glThread.post {
            if (engine.isDestroyed || !engine.isShown) return@post
            engine.landscapeContext.soundManager.setVolume(WallpaperOptions.sound.volume)
            engine.view.screen.invalidate()
        }
    }

    /** The app's shown location and moment: the wallpaper follows them on the GL thread. */
    private val locationListener = EventListener<LocationEvent> { event ->
        if (engine.isDestroyed || !engine.view.renderer.isRunning) return@EventListener
        engine.glThread.post { if (!engine.isDestroyed && engine.isShown) LocationMismatchAction(this, event).invoke() }
    }

    /** Starts following the wallpaper options and the app's location, once the host is ready. */
    fun start() {
        WallpaperOptions.onChange.add(optionsListener)
        AppContext.getInstance().locationController.onThemeChange.add(locationListener)
    }

    fun onHostReady() {
        accelerometer.setEnabled(engine.isVisible)
    }

    fun setLocationId(id: String) {
        locationId = id
    }

    /**
     * Moves the wallpaper to [id]: on the GL thread, the location is switched and its landscape
     * opened in the wallpaper's landscape host.
     */
    fun selectLocation(id: String, immediate: Boolean) {
        engine.glThread.post {
            if (engine.isDestroyed || !engine.isShown) return@post
            val task = SelectLocationTask(engine.glModel.location, engine.view.screen.landscapeHost, id)
            locationTask = task
            task.onFinishSignal.add { if (locationTask === task) locationTask = null }
            task.start()
        }
    }

    fun dispose() {
        WallpaperOptions.onChange.remove(optionsListener)
        AppContext.getInstance().locationController.onThemeChange.remove(locationListener)
        locationTask?.cancel()
        locationTask = null
        accelerometer.setEnabled(false)
    }

    companion object {
        @JvmField
        var enabled: Boolean = false
    }
}
