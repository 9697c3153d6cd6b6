/*
 * Runs a timed tutorial step against the app window. start() marks it active, hooks five window
 * signals and calls onStart. Each signal checks again whether the window is paused, busy or has a
 * native window open, and onActivated or onDeactivated fires only when that answer flips.
 * finishGuide() unhooks the same listeners, notifies the host and the onFinished signal, then
 * calls finish(), which stops the timer and runs the onFinished hook once. Subclasses may call
 * startTimer; when it expires, timedOut is set and the guide finishes by default.
 */
package app.tutorial

import app.bridge.ErrorReporter
import app.model.AppWindow
import app.model.GuideController
import app.screen.Screen
import guide.Guide
import timer.DelayTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal

abstract class TutorialGuide(protected val host: GuideController) : Guide(host) {
    var isActive = false
    var isFinishing = false
    var timedOut = false
    protected var conditionMet = false
    /**
     * The pause listener sets this and the resume listener reads it, so a timeout that was running
     * at pause restarts on resume, while one already stopped stays stopped.
     */
    private var pendingState = false

    private val timer = DelayTimer(1000, 1)

    val onFinished = Signal()

    protected val layoutView: Screen
        get() {
            val window = this.window
            // Runs the GL thread's queued tasks before reading the screen, so work queued earlier
            // is applied first.
            window.glThreadController.processQueue()
            return window.glView.screen
        }

    init {
        this.timer.signal.addLambda(this::onTimeout)
    }

    // Remembers whether the timeout was running and holds it
    private val stateListener: EventListener<Any?> = EventListener { _: Any? ->
        pendingState = timer.isRunning()
        timer.stop()
        refreshState()
    }

    // Resumes the timeout if it was running before
    private val layoutListener: EventListener<Any?> = EventListener { _: Any? ->
        if (pendingState) timer.start()
        refreshState()
    }

    private val visibilityListener: EventListener<Any?> = EventListener { _: Any? -> refreshState() }

    private val windowListener: EventListener<Any?> = EventListener { _: Any? -> refreshState() }

    private val stageListener: EventListener<Any?> = EventListener { _: Any? -> refreshState() }

    private fun canShow(): Boolean {
        val window = this.window
        return window.paused
                || window.gameController.isBusy()
                || window.nativeWindowCount > 0
    }

    private fun refreshState() {
        val next = canShow()
        // Hooks fire only on a change, so repeated events with the same answer do nothing.
        if (conditionMet == next) return
        conditionMet = next
        if (next) {
            onActivated()
        } else {
            onDeactivated()
        }
    }

    fun requestFinish() {
        isFinishing = true
        finishGuide()
    }

    fun resetTimer() {
        timer.stop()
    }


    override fun finish() {
        // This guard keeps the hook to one run. If finish is called directly while active, it sets
        // isFinished, then requestFinish reaches finishGuide, and finishGuide's own call back into
        // finish returns here at once.
        if (isFinished) return
        isFinished = true
        timer.stop()
        timer.signal.removeLambda(this::onTimeout)
        if (isActive) requestFinish()
        onFinished()
    }

    protected open fun onFinished() {}

    protected abstract fun onStart()

    protected open fun onStop() {}

    protected open fun onActivated() {}

    protected open fun onDeactivated() {}

    protected open fun onTimeoutReached() {
        finishGuide()
    }

    fun finishGuide() {
        // A call after the guide went inactive is reported as a debug error and ignored instead of
        // unhooking a second time.
        if (!isActive) {
            ErrorReporter.Debug.log("this", this.toString())
            ErrorReporter.Debug.report(IllegalStateException("Guide was finished, skipped"))
            return
        }
        isActive = false
        timer.stop()
        val window: AppWindow = this.window
        window.onPaused.remove2(stateListener)
        window.onResumed.remove2(layoutListener)
        window.gameController.changeEvent.remove2(visibilityListener)
        window.onNativeWindowClosed.remove2(windowListener)
        window.onNativeWindowOpen.remove2(stageListener)
        onStop()
        host.onGuideFinished(this)
        onFinished.dispatch(this)
        finish()

    }

    fun onTimeout(event: Event) {
        timedOut = true
        onTimeoutReached()
    }

    fun startTimer(delay: Long) {
        timer.reset()
        timer.setDelay(delay)
        timer.start()
    }

    override fun start() {
        isActive = true

        val win: AppWindow = this.window
        win.onPaused.add2(stateListener)
        win.onResumed.add2(layoutListener)
        win.gameController.changeEvent.add2(visibilityListener)
        win.onNativeWindowClosed.add2(windowListener)
        win.onNativeWindowOpen.add2(stageListener)
        // Records the starting state without calling onActivated, so the hooks fire only on later
        // changes.
        conditionMet = canShow()
        onStart()
    }
}
