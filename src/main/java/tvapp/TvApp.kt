package tvapp

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.debug.MainFragmentWindow
import app.gl.view.AppGlSurfaceView
import app.model.GlModel
import app.model.GuideController
import app.model.PreloadTask
import app.scene.registry.LandscapeContextImpl
import app.sound.SoundManager
import app.tv.screen.AppTabletScreenController
import app.wait.WaitScreen
import core.Clock
import permission.PermissionGrant
import preload.AndroidWindowPreloadTask
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import view.AndroidGlView
import yo.app.MainActivity2
import yo.lib.mp.model.YoModel
import yo.tv.TvFragment

/**
 * The TV window, owned by [TvFragment]: the landscape and weather on the GL surface in the
 * fragment's content frame, with the tablet-like TV screen over it. The fragment sets [container],
 * then, once the GL surface is there ([whenGlReady]), takes the preload task from
 * [createPreloadTask] and starts it; [onLaunch] fires once the screen is built from the preload.
 */
class TvApp(private val tvFragment: TvFragment, parent: ViewGroup?) :
    MainActivity2(tvFragment.requireActivity(), parent ?: FrameLayout(tvFragment.requireContext()), "tv") {

    val surfaceView = AppGlSurfaceView(this)

    /** How many native windows (activities over the TV screen) are open now. */
    val nativeWindowCounter: Int
        get() = nativeWindowCount

    init {
        @Suppress("LeakingThis")
        this.fragment = tvFragment
        this.guideController = GuideController(this)
        this.gameController = MainFragmentWindow(this)
    }

    private var glStarted = false

    /**
     * Puts the GL surface into [container] and runs [start] on the GL thread once the surface is
     * there and the window (thread, model, sounds, GL view with the TV screen) is made on it.
     */
    fun whenGlReady(start: Runnable) {
        container.addView(surfaceView)
        surfaceView.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            if (!isDisposed()) setViewSize(v.width, v.height)
        }
        surfaceView.onSurfaceCreated.add(object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                if (glStarted) return
                glStarted = true
                val view = createGlView()
                Clock.mainThread().post {
                    if (isDisposed()) return@post
                    glThreadController = surfaceView.getThreadController()
                    glModel = GlModel(clientId)
                    glModel.location.setThreadController(glThreadController)
                    soundManager = object : SoundManager("sounds") {}
                    glView = view
                    contentActive = true
                    glModel.location.select(YoModel.locationManager.selectedId)
                    glThreadController.post { start.run() }
                }
            }
        })
    }

    /** The GL view, made on the GL thread: the TV screen is built from the preload. */
    private fun createGlView(): AndroidGlView {
        val view = AndroidGlView(surfaceView, WaitScreen())
        view.onPreloadApplied.add { preload ->
            val screen = AppTabletScreenController(this)
            view.screen = screen
            screen.initialize(preload)
            view.scene.setLandscapeHost(screen.landscapeHost)
            view.mainView.addChild(screen)
            // The screen stands: the fragment hides its splash and takes the remote's keys.
            Clock.mainThread().post {
                if (!isDisposed()) onLaunch.dispatch(null)
            }
        }
        return view
    }

    /**
     * The task that loads the selected location's landscape, made on the GL thread (where the
     * landscape context validates its changes each frame); the window takes over when it finishes.
     */
    fun createPreloadTask(): PreloadTask {
        val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(YoModel.locationManager.selectedId)
        val context = LandscapeContextImpl(surfaceView.renderer, glModel.momentModel, soundManager)
        surfaceView.renderer.onFrame.add { context.applyAndValidate() }
        val task = AndroidWindowPreloadTask(context, landscapeId)
        task.onFinishSignal.add(object : EventListener<Event> {
            override fun onEvent(value: Event) {
                Clock.mainThread().post {
                    if (!isDisposed()) onPreloadFinish()
                }
            }
        })
        return task
    }

    /**
     * The window starts hidden behind the fragment's splash: it stays stopped until the fragment
     * starts it ([onStart]).
     */
    fun onHidden() {
        if (!stopped) onStop()
    }

    /** The view that takes the remote's keys: the GL surface. */
    val view: View
        get() = surfaceView

    override fun requestPermissions(permissions: Array<out String>, callback: PermissionGrant) {
        tvFragment.requestPermissions(arrayOf(*permissions), callback)
    }

    /** The TV screen keeps the landscape orientation of the television. */
    override fun setOrientationMode(mode: Int) {
    }

    override fun attachInputListener(listener: PermissionGrant) {
        tvFragment.requestStoragePermission(listener)
    }

    override fun onDispose() {
        surfaceView.dispose()
        super.onDispose()
    }
}
