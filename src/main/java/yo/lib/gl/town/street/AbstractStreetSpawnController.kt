/*
 * Base for controllers that keep adding actors to the street at random intervals. start() creates
 * a DurationScript on the renderer's ticker, listens for landscape context changes and, when
 * doCanSpawn() allows it, spawns doProvidePopulateCount() actors in place and arms the timer. Each
 * time the timer finishes, one actor is spawned at an entrance and the timer is re-armed with a
 * new random delay. When the moment changes, validateScheduleSpawn() starts or stops the timer to
 * match doCanSpawn(). Subclasses must set delayRange before start().
 */
package yo.lib.gl.town.street

import landscape2.ChangeFlags as LandscapeContextDelta
import random.MathUtil
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.script.DurationScript
import rs.lib.mp.script.Script
import app.bridge.FloatRange

open class AbstractStreetSpawnController(streetLife: StreetLife) {

    var isStarted = false
    protected lateinit var delayScript: DurationScript
    protected var streetLife: StreetLife
    protected var delayRange: FloatRange? = null

    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(e: DeltaEvent) {
            val delta = e.value as LandscapeContextDelta
            val momentDelta = delta.delta
            // Only moment changes re-check the spawn condition; every change is still passed on to
            // doLandscapeContextChange.
            if (momentDelta != null && momentDelta.moment) {
                validateScheduleSpawn()
            }
            doLandscapeContextChange(delta)
        }
    }

    init {
        this.streetLife = streetLife
    }

    protected open fun doCanSpawn(): Boolean {
        return true
    }

    protected open fun doProvidePopulateCount(): Int {
        return 0
    }

    protected open fun doDispose() {}
    protected open fun doStart() {}
    protected open fun doLandscapeContextChange(delta: LandscapeContextDelta) {}

    fun dispose() {
        doDispose()
        // delayScript is created only in start(), so touching it before then would throw.
        if (!isStarted) return;
        delayScript.onFinishSignal.remove(onDelay)
        if (delayScript.isRunning)
            delayScript.cancel()
        streetLife.context.changeEvent.remove(onLandscapeContextChange)
    }

    protected open fun doSpawn(atEntrance: Boolean) {}

    fun spawn(atEntrance: Boolean) {
        doSpawn(atEntrance)
    }

    protected fun populate() {
        val n = doProvidePopulateCount()
        for (i in 0 until n) {
            spawn(false)
        }
    }

    protected fun scheduleSpawn() {
        if (delayScript.isRunning) {
            delayScript.cancel()
        }
        // delayRange must be set by the subclass. With a range of 5000–120000 the delay falls
        // between 5 and 120 seconds.
        val delay = MathUtil.randomLongInRange(delayRange!!)
        delayScript.setDuration(delay.toLong())
        delayScript.start()
    }

    fun start() {
        isStarted = true;
        doStart()
        val view = streetLife.context
        val clock = view.renderer
        val ticker = clock.ticker
        // This 1000 ms duration is replaced by scheduleSpawn before the timer is ever started.
        delayScript = DurationScript(1000)
        delayScript.setTicker(ticker)
        delayScript.onFinishSignal.addListener(onDelay)
        delayScript.setPlay(true)
        streetLife.context.changeEvent.addListener(onLandscapeContextChange)
        if (doCanSpawn()) {
            populate()
            scheduleSpawn()
        }
    }

    protected fun validateScheduleSpawn() {
        val isOn = doCanSpawn()
        // If the timer is already in the wanted state, nothing changes, so a running countdown is
        // not restarted.
        if (isOn == delayScript.isRunning) return
        if (isOn) {
            scheduleSpawn()
        } else {
            delayScript.cancel()
        }

    }

    private val onDelay = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            val e = e as Script.ScriptEvent
            // A finish signal caused by cancel() is ignored, so it neither spawns nor re-arms the
            // timer.
            if (delayScript.isCancelled) return;
            this@AbstractStreetSpawnController.spawn(true)
            this@AbstractStreetSpawnController.scheduleSpawn()
        }
    }

}
