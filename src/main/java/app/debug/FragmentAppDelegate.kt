/*
 * Binds a MainActivity2 window to a MainFragment and passes the window's permission and
 * subscription requests on to that fragment. Each back press the fragment tracks fires the
 * window's resumeSignal. Construction posts the fragment's startup resume to a later main-thread
 * turn. onDispose undoes the back-press subscription and disposes the pending task and the game
 * controller before the base class disposes the rest.
 */
package app.debug

import android.view.View
import core.Clock
import ads.RewardedVideoOwner
import app.feature.StartupGuideController
import rs.lib.mp.event.EventListener
import permission.PermissionGrant
import yo.app.MainActivity2

class FragmentAppDelegate(fragment: MainFragment, androidView: View) : MainActivity2(fragment.requireActivity(), androidView, "app") {

    /**
     * Added in init and removed in onDispose, so the fragment's tracker keeps no listener once the
     * window is gone.
     */
    private val invalidateListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            val signal = resumeSignal
            signal.fire()
        }
    }

    init {
        @Suppress("LeakingThis")
        this.fragment = fragment
        fragment.backPressTracker.add(invalidateListener)
        this.guideController = StartupGuideController(this)
        this.gameController = MainFragmentWindow(this)
        // If the activity is paused on that turn, this run is skipped; MainFragment.onResume calls
        // resumeStartup as well, and its startupResumed flag lets only the first call act.
        Clock.mainThread().post {
            if (isHostPaused()) {
                return@post
            }
            fragment.resumeStartup()
        }
    }

    private fun isHostPaused(): Boolean = (fragment as MainFragment).mainActivity.paused

    override fun requestPermissions(permissions: Array<out String>, callback: PermissionGrant) {
        (fragment as MainFragment).requestPermissions(permissions, callback)
    }

    /**
     * Open subscription dialog from menu.
     */
    override fun setOrientationMode(mode: Int) {
        (fragment as MainFragment).openSubscriptionFromMenu(mode)
    }

    override fun attachInputListener(callback: PermissionGrant) {
        (fragment as MainFragment).requestWriteStoragePermission(callback)
    }

    override fun onDispose() {
        (fragment as MainFragment).backPressTracker.remove(invalidateListener)
        pendingTask?.dispose()
        pendingTask = null
        gameController.dispose()
        super.onDispose()
    }

    private var pendingTask: RewardedVideoOwner? = null

    /** The overflow menu's "Store shots". */
    val storeShotController: StoreShotController by lazy { StoreShotController(this) }

    /** The overflow menu's "Video capture". */
    val videoCaptureController: VideoCaptureController by lazy { VideoCaptureController(this) }
}
