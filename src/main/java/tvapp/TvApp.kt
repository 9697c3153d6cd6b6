package tvapp

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.gl.view.AppGlSurfaceView
import app.model.GlModel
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
 * then takes the preload task from [createPreloadTask] and starts it; [onLaunch] fires once the
 * screen is built from the preload.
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
    }

    /**
     * Builds the window (thread, model, sounds, GL view with the TV screen) on the surface, which
     * it puts into [container], and returns the task that loads the selected location's landscape.
     * The window takes over when the task finishes.
     */
    fun createPreloadTask(): PreloadTask {
        if (surfaceView.parent == null) {
            container.addView(surfaceView)
        }
        glThreadController = surfaceView.getThreadController()
        glModel = GlModel(clientId)
        soundManager = object : SoundManager("sounds") {}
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
        glView = view
        contentActive = true
        val locationId = YoModel.locationManager.selectedId
        val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
        val context = LandscapeContextImpl(surfaceView.renderer, glModel.momentModel, soundManager)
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
