/*
 * Delays a tutorial guide's launch until the view has gone untouched for the full delay of a
 * timer, then calls the subclass's launch(). onStart hooks view touches and either launches at
 * once or starts the timer. Each touch restarts the timer, activation changes start or stop it
 * according to the pause state, and onStop removes the hook and the timer. The launched flag makes
 * all of these paths leave the timer alone once launch has happened.
 */
package app.feature

import app.bridge.BuildFlags
import app.model.GuideController
import app.tutorial.TutorialGuide
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.PixiEvent
import timer.DelayTimer

abstract class TimedLaunchController(host: GuideController) : TutorialGuide(host) {
    private var launchTimer: DelayTimer? = null
    var launchOnStart = false
    private var myLaunched = false
    val isLaunched: Boolean
        get() = myLaunched
    /**
     * Trace of lifecycle calls and touches, embedded in exception messages to show the order in
     * which they happened.
     */
    protected var log = ""

    private fun createTimer(): DelayTimer {
        return DelayTimer(5000, 1).also {
            it.onTick.add(timerListener)
            it.start()
        }
    }

    /**
     * A timer is started only when not paused and none is running. It is stopped only when paused
     * and one is running. launchTimer must be null whenever no timer runs, or starting throws.
     */
    private fun updateTimer() {
        val timer = launchTimer
        val start = !(timer != null && timer.isRunning())
        if (isPaused == start) return
        if (start) {
            if (timer != null) throw IllegalStateException("myTimer is already created")
            launchTimer = createTimer()
        } else {
            if (timer == null) return
            timer.onTick.remove(timerListener)
            timer.stop()
            launchTimer = null
        }
    }

    private val touchListener = TouchListener()

    private inner class TouchListener : EventListener<PixiEvent?> {
        override fun onEvent(event: PixiEvent?) {
            onViewTouch()
        }
    }

    /**
     * Each touch restarts the delay from zero, so launch fires only after the view stays untouched
     * for a whole delay.
     */
    private fun TouchListener.onViewTouch() {
        log += """
            doViewTouch(), myTimer=$launchTimer, myIsLaunched=$isLaunched, paused=${window.paused}
            
            """.trimIndent()
        if (isLaunched || isPaused) return
        // With no timer to restart, debug builds throw with the trace and other builds ignore the
        // touch.
        if (launchTimer == null) {
            if (BuildFlags.DEBUG) {
                throw RuntimeException(
                    """
    myTimer is null. this=$this, myIsDisposing=$isDisposed, myIsCancelled=$isFinishing, myIsRunning=$isActive
    log...${log}
    """.trimIndent()
                )
            }
            return
        }
        val timer = checkNotNull(launchTimer)
        timer.reset()
        timer.start()
    }

    override fun onFinished() {
    }

    override fun onStop() {
        window.glView.onTouch().remove(touchListener)
        log += """doFinish(), myTimer=myTimer
"""
        // Removes the tick listener as well as stopping the timer, so no late tick can launch
        // after the guide stops.
        val timer = launchTimer
        if (timer != null) {
            timer.stop()
            timer.onTick.remove(timerListener)
            launchTimer = null
        }
    }

    override fun onActivated() {
        log += """doPaused(), myTimer=$launchTimer
"""
        // Skipped once launched so no new timer is made; updateTimer reads isPaused to decide
        // whether to start or stop.
        if (!isLaunched) {
            updateTimer()
        }
    }

    override fun onDeactivated() {
        log += """doResumed(), launched=$myLaunched, myTimer=$launchTimer
"""
        if (!isLaunched) {
            updateTimer()
        }
    }

    protected abstract fun launch()

    private val timerListener = TimerTickListener()

    private inner class TimerTickListener : EventListener<Event?> {
        override fun onEvent(event: Event?) {
            onTimerTick()
        }
    }

    private fun onTimerTick() {
        if (isPaused) return
        check(!isLaunched) { "Already launched, log...\n${log}" }
        // Setting the flag before launch() makes later touches and activation changes leave the
        // timer alone.
        myLaunched = true
        launch()
    }

    override fun onStart() {
        window.glView.onTouch().add(touchListener)
        log += """doStart(), paused=$isPaused
"""
        if (launchOnStart) {
            myLaunched = true
            launch()
        } else {
            updateTimer()
        }
    }

    companion object

}
