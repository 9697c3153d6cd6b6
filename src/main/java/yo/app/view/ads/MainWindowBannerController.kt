/*
 * Runs the banner ad in the main window by driving a BannerController from window events. start()
 * copies the current window state into the banner, starts it and subscribes the listeners. Each
 * listener turns a window signal into a banner flag: stopped, paused, or orientation. dispose()
 * reverses this only after a start().
 */
package yo.app.view.ads

import rs.lib.mp.event.EventListener
import yo.app.MainActivity2

class MainWindowBannerController(val win: MainActivity2) {
    // Its JVM setter is renamed so that setOnLockScreen below, which callers use, does not clash.
    @set:JvmName("setIsOnLockScreen")
    var isOnLockScreen = false
    private val bannerController = BannerController("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", win.context, win.androidView)
    private var isRunning = false
    private var isDisposing = false
    /**
     * Clicking the banner dispatches the window's disposedSignal.
     */
    private val onAdLeftApplication = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            win.disposedSignal.dispatch(null)
        }
    }

    private val onWindowStop = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            bannerController.isWindowStopped = true
        }
    }

    private val onWindowStart = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            bannerController.isWindowStopped = false
        }
    }

    private val onNativeWindowOpen = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            updatePause()
        }
    }

    private val onNativeWindowClose = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            updatePause()
        }
    }

    /**
     * Orientation is refreshed on each resume, as well as once in start().
     */
    private val onOrientationChange = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            bannerController.orientation = win.orientation
        }
    }

    /**
     * The banner is paused whenever momentOverride is set; this is checked again on every native
     * window open and close.
     */
    private fun updatePause() {
        bannerController.isWindowPaused = win.momentOverride.isSet
    }

    /**
     * Returns early when start() never ran or dispose() already ran, so listeners are removed
     * once.
     */
    fun dispose() {
        isDisposing = true
        if (!isRunning) return
        isRunning = false

        bannerController.onAdClicked.remove2(onAdLeftApplication)

        bannerController.dispose()

        win.onStarted.remove2(onWindowStart)
        win.onStopped.remove2(onWindowStop)
        win.onNativeWindowOpen.remove2(onNativeWindowOpen)
        win.onNativeWindowClosed.remove2(onNativeWindowClose)
        win.resumeSignal.remove(onOrientationChange)

        isDisposing = true
    }

    /**
     * Only stores the flag; start() reads it, so it must be called before start() to affect
     * visibility.
     */
    fun setOnLockScreen(value: Boolean) {
        isOnLockScreen = value
    }

    fun start() {
        isRunning = true
        bannerController.orientation = win.orientation
        bannerController.onAdClicked.add2(onAdLeftApplication)
        // Starts out stopped while a splash ad is pending; the next onStarted clears this.
        bannerController.isWindowStopped = win.splashAdPending
        bannerController.canOpenWindow = win.windowMode != 2
        bannerController.isVisible = !isOnLockScreen
        bannerController.start()
        win.onStarted.add2(onWindowStart)
        win.onStopped.add2(onWindowStop)
        win.onNativeWindowOpen.add2(onNativeWindowOpen)
        win.onNativeWindowClosed.add2(onNativeWindowClose)
        win.resumeSignal.add(onOrientationChange)
        updatePause()
    }
}
