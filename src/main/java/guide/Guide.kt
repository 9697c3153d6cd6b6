package guide

import app.model.AppWindow
import app.model.GuideController
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal

/**
 * A guide over the main window: a tip, tutorial or offer that the [GuideController] runs, one at a
 * time. Once started it waits until the window runs (started and not paused), then it is activated
 * and shows its tooltip or dialog once. It ends by [complete] (done) or [dismiss] (skipped); the
 * controller then fires [event] with the guide, and the next guide may start.
 */
abstract class Guide(val controller: GuideController) {
    /** Dispatched (by the controller) with this guide when it has ended. */
    val event = Signal()

    /** True once the guide was started and until it ends. */
    var isStarted = false

    var isFinished = false
        protected set

    var isDisposed = false
        private set

    /** Set when the guide ended without being done (dismissed, or given up). */
    var skipped = false

    /**
     * A persistent guide waits through window stops until it can be shown; a guide that is not
     * persistent gives up (is skipped) when the window stops before it was shown.
     */
    var persistent = false

    /** Shows the guide at once, without waiting for the window to run. */
    var showAtOnce = false

    /** Started as the next step of the current guide, which it replaces. */
    var chained = false

    private var activated = false
    private var waiting = false

    val window: AppWindow
        get() = controller.window

    val appWindow: AppWindow
        get() = controller.window

    val appContext: GuideController
        get() = controller

    val isPaused: Boolean
        get() = window.paused

    private val resumeListener = EventListener<Any?> { onWindowResumed() }
    private val stopListener = EventListener<Any?> { onWindowStopped() }

    open fun start() {
        if (isFinished) return
        isStarted = true
        doStart()
    }

    /**
     * By default the guide is activated at once when the window runs (or [showAtOnce] is set),
     * else at the window's next resume.
     */
    protected open fun doStart() {
        if (showAtOnce || !window.paused) {
            activate()
            return
        }
        waiting = true
        window.onResumed.add(resumeListener)
        window.onStopped.add(stopListener)
    }

    private fun stopWaiting() {
        if (!waiting) return
        waiting = false
        window.onResumed.remove(resumeListener)
        window.onStopped.remove(stopListener)
    }

    private fun onWindowResumed() {
        if (isFinished) return
        activate()
    }

    private fun onWindowStopped() {
        if (isFinished || persistent) return
        dismiss()
    }

    private fun activate() {
        stopWaiting()
        if (activated || isFinished) return
        activated = true
        onActivate()
    }

    /** The guide shows itself: its tooltip or dialog. */
    protected open fun onActivate() {}

    /** The guide ends while it is shown: it hides what it showed. */
    protected open fun onDeactivate() {}

    protected open fun onFinish() {}

    /** The guide is done. */
    fun complete() {
        finish()
    }

    /** The guide is closed without being done; it counts as skipped. */
    fun dismiss() {
        if (isFinished) return
        skipped = true
        finish()
    }

    /** Ends the guide once and tells the controller. */
    open fun finish() {
        if (isFinished) return
        isFinished = true
        isStarted = false
        stopWaiting()
        if (activated) {
            activated = false
            onDeactivate()
        }
        onFinish()
        controller.onGuideFinished(this)
    }

    /** Releases the guide; a guide still running is dismissed first. */
    open fun dispose() {
        if (isDisposed) return
        if (!isFinished) dismiss()
        isDisposed = true
    }
}
