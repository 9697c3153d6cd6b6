/*
 * Blinks the tower light with a 500 ms timer: each tick flips lightOn and redraws the light, so
 * one on-off cycle takes a second. update, run on attach and on all or light changes, resets the
 * light to on in the dark and off by day. The timer runs only while play and darkness both hold.
 * Detaching stops the timer and disposing frees it.
 */
package app.landscape.city

import landscape2.ChangeFlags
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import timer.DelayTimer
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * A tower on the city skyline. Its warning light ("light_mc") blinks once a second while the sky
 * is dark and the landscape plays.
 */
class TowerPart(path: String) : LandscapePart(path) {
    private val blinkTimer = DelayTimer(500L)
    private var lightOn = false

    private val blinkListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            lightOn = !lightOn
            updateLight()
        }
    }

    init {
        distance = DISTANCE
        blinkTimer.onTick.add(blinkListener)
    }

    private fun update() {
        val dob = dob ?: return
        setDistanceColorTransform(dob, DISTANCE)
        // After each light change the blinking starts again from the lit state.
        lightOn = context.skyColors.isDark()
        updateLight()
        blinkTimer.setRunning(isPlay() && context.skyColors.isDark())
    }

    private fun updateLight() {
        if (dob == null) return
        val light = container.getChildByNameOrNull("light_mc") ?: return
        light.isVisible = lightOn
        if (lightOn) setDistanceColorTransform(light, DISTANCE, "light")
    }

    override fun doAttach() {
        update()
    }

    override fun doDetach() {
        blinkTimer.stop()
    }

    override fun doDispose() {
        blinkTimer.dispose()
    }

    override fun doLandscapeContextChange(delta: ChangeFlags) {
        if (delta.allChanged || delta.lightChanged) update()
    }

    override fun doPlay(play: Boolean) {
        blinkTimer.setRunning(play && context.skyColors.isDark())
    }

    companion object {
        private const val DISTANCE = 2000f
    }
}
