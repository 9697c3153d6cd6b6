package seaside

import landscape2.ChangeFlags
import random.MathUtil
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import timer.DelayTimer
import yo.lib.mp.gl.landscape.core.LandscapePart
import kotlin.math.abs
import kotlin.math.sign

/**
 * Sailing yachts on the two nearer channels of the sea. They sail with the wind: speed follows
 * its strength and direction, and none go out in calm air or in a gale.
 */
class YachtsPart : LandscapePart() {
    private val timer = DelayTimer(1000L, 1)

    val sea: Sea
        get() = parent as Sea

    /**
     * The speed all yachts share: a fifth of the wind's, signed by its direction.
     */
    val speed: Float
        get() {
            val wind = context.getWindSpeed()
            return sign(wind) * maxOf(abs(wind) / 5f, MIN_SPEED)
        }

    private val tickListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            spawnYacht()?.launch()
            scheduleSpawn()
        }
    }

    private fun isSailingWeather(): Boolean {
        val wind = abs(context.getWindSpeed())
        return wind > 0.5f && wind < MAX_WIND
    }

    private fun spawnYacht(): YachtPart? {
        if (!isSailingWeather()) return null
        val yacht = YachtPart(if (Math.random() < 0.5) 0 else 1)
        add(yacht)
        // Without the yacht's art it never got a display object.
        if (yacht.dob == null) {
            remove(yacht)
            return null
        }
        return yacht
    }

    private fun scheduleSpawn() {
        timer.reset()
        if (!isPlay()) return
        timer.setDelay((MathUtil.interpolate(20f, 120f) * 1000).toLong())
        timer.start()
    }

    fun disposeYacht(yacht: YachtPart) {
        yacht.dispose()
        scheduleSpawn()
    }

    override fun doAttach() {
        timer.onTick.add(tickListener)
        spawnYacht()?.launch(true)
        scheduleSpawn()
    }

    override fun doDetach() {
        removeAll()
        timer.onTick.remove(tickListener)
        timer.reset()
    }

    override fun doLandscapeContextChange(delta: ChangeFlags) {
        // Yachts are called in when the wind turns too weak or too strong.
        if ((delta.allChanged || delta.weatherChanged) && !isSailingWeather()) removeAll()
    }

    override fun doPlay(play: Boolean) {
        scheduleSpawn()
    }

    override fun doSpecialEvent(event: String): Boolean {
        if (event == "r") {
            spawnYacht()?.launch()
            return true
        }
        return false
    }

    companion object {
        private const val MIN_SPEED = 0.2f
        private const val MAX_WIND = 14f
    }
}
