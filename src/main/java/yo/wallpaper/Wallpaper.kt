package yo.wallpaper

import app.host.startup.AppContext

import android.view.SurfaceHolder
import app.model.GlModel
import app.scene.registry.LandscapeContextImpl
import app.sound.SoundManager
import app.talbera.TalbeRaService
import app.wallpaper.WallpaperView
import app.weather.landscape.WeatherStage
import landscape2.LandscapeContext
import log.Log2
import notification.WallpaperOptions
import pixi.gl.GlRenderer
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.thread.ThreadController
import yo.lib.mp.model.YoModel

/**
 * The app's live wallpaper (the service that the system's wallpaper picker binds): each engine
 * shows a location's landscape and weather on the wallpaper surface, drawn by the app's GL engine.
 * [WallpaperPreloadTask] loads what the engine shows, and [WallpaperEngine.finishStartup] puts
 * the loaded landscape on the wallpaper's screen.
 */
class Wallpaper : TalbeRaService() {

    override fun onCreateEngine(): Engine = WallpaperEngine()

    /** The service runs while a wallpaper of it is set: the background weather jobs look again. */
    override fun onCreate() {
        super.onCreate()
        AppContext.getInstance().onWallpaperSwitch.fire()
    }

    override fun onDestroy() {
        super.onDestroy()
        AppContext.getInstance().onWallpaperSwitch.fire()
    }

    inner class WallpaperEngine : GlEngine() {
        lateinit var view: WallpaperView
        lateinit var glModel: GlModel
        lateinit var landscapeContext: LandscapeContext
        lateinit var controller: WallpaperController
        lateinit var preloadTask: WallpaperPreloadTask

        /** The horizontal offset of the home screen pages, 0 (leftmost) to 1 (rightmost). */
        var offsetX = 0.5f
            private set
        var isDestroyed = false
            private set

        /** Whether the wallpaper's screen shows the loaded landscape (set on the GL thread). */
        @Volatile
        var isShown = false
            private set

        /** The view that GL draws into: the wallpaper surface. */
        val glView get() = glSurfaceView

        /** The GL thread, made by the renderer when its surface is created. */
        val glThread: ThreadController get() = view.renderer.threadController

        private val surfaceCreatedListener = EventListener<Any?> { preloadTask.onGLSurfaceCreated() }

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            Log2.debug("Wallpaper.onCreate(), isPreview=$isPreview")
            setEglContextVersion(2)
            val renderer = GlRenderer("wallpaper", glSurfaceView, object : Stage.Factory {
                override fun create(pixiRenderer: MpPixiRenderer): Stage = WeatherStage(pixiRenderer)
            })
            view = WallpaperView(this, renderer)
            glModel = GlModel("wallpaper")
            controller = WallpaperController(this)
            renderer.onCreated.add(surfaceCreatedListener)
            setRenderer(renderer)
            preloadTask = WallpaperPreloadTask(this)
            preloadTask.start()
        }

        /**
         * Listens to the home location as the app's model changes it, once the host is ready.
         */
        fun subscribeListeners() {
            controller.start()
        }

        /**
         * On the GL thread, with the surface there: the location's changes come to this thread, the
         * landscape context of the wallpaper is refreshed each frame from the moment model, and the
         * wait screen shows until the landscape is loaded.
         */
        fun setupScene() {
            val renderer = view.renderer
            glModel.location.setThreadController(renderer.threadController)
            val sounds = object : SoundManager("sounds") {}
            sounds.setVolume(WallpaperOptions.sound.volume)
            landscapeContext = LandscapeContextImpl(renderer, glModel.momentModel, sounds)
            renderer.onFrame.add { landscapeContext.applyAndValidate() }
            view.showWaitScreen()
        }

        /**
         * No location is known yet: the home location is to be found from where the device is.
         */
        fun requestBackgroundLocation() {
            YoModel.locationManager.geoLocationMonitor.start()
        }

        /**
         * The preload is over: its landscape goes on the wallpaper's screen, on the GL thread.
         */
        fun finishStartup() {
            val landscape = checkNotNull(preloadTask.landscape)
            glThread.post {
                if (isDestroyed) return@post
                view.waitScreenController.hide()
                view.onLandscapeLoaded(landscape)
                isShown = true
                glView.requestRender()
            }
        }

        override fun onOffsetsChanged(xOffset: Float, yOffset: Float, xOffsetStep: Float, yOffsetStep: Float, xPixelOffset: Int, yPixelOffset: Int) {
            offsetX = xOffset
            if (isDestroyed || !view.renderer.isRunning) return
            glThread.post {
                if (!isDestroyed && isShown) view.screen.landscapeController.setScrollRatio(xOffset)
            }
        }

        /** Shown: frames are drawn and the landscape tilts with the device. */
        override fun onResumed() {
            view.renderer.setRendering(true)
            controller.accelerometer.setEnabled(true)
        }

        override fun onPaused() {
            view.renderer.setRendering(false)
            controller.accelerometer.setEnabled(false)
        }

        override fun onDestroy() {
            isDestroyed = true
            preloadTask.cancel()
            controller.dispose()
            view.renderer.onCreated.remove(surfaceCreatedListener)
            if (view.renderer.isRunning) {
                glThread.post { view.dispose() }
            }
            super.onDestroy()
        }
    }
}
