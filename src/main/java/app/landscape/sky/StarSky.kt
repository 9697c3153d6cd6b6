/*
 * Spawns shooting stars over the sky at random intervals and keeps the list of live ones. The
 * spawn timer runs while content plays, and its listener is attached only while content is
 * visible. Each firing spawns a star once the width is known, then rearms the timer. Stars
 * register themselves through addStar when constructed and leave through removeStar when they
 * finish.
 */
package app.landscape.sky

import app.bridge.FloatRange
import log.Log2
import random.MathUtil
import rand.Random2
import rs.lib.mp.color.ColorAlpha as ColorTransform
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import skyview.Sky
import skyview.SkyLayer
import timer.DelayTimer

class StarSky(sky: Sky) : SkyLayer(sky) {
    private var scale = 1f
    private val stars = ArrayList<ShootingStar>()
    /**
     * The first spawn comes after 1000 ms; resetSpawnTimer sets the later delays.
     */
    private val spawnTimer = DelayTimer(1000)
    private val tint = ColorTransform()
    private val listener = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            if (!width.isNaN()) spawnStar()
            resetSpawnTimer()
        }
    }

    fun addStar(star: ShootingStar) {
        val height = height
        // A star's alpha is the inverse of the sky gradient alpha at the layer height.
        star.alpha = 1f - getSkyModel().gradientCache2.getAlphaColorForHeight(height, tint).alpha
        val scale = scale
        star.scaleX = scale
        star.scaleY = scale
        stars.add(star)
    }

    fun removeStar(star: ShootingStar) {
        val index = stars.indexOf(star)
        if (index == -1) {
            Log2.warning("Star not found")
            return
        }
        stars.removeAt(index)
    }

    fun spawnStar() {
        ShootingStar(this).start()
    }

    override fun doBeforeChildrenDispose() {
        // Each finish removes stars[0] through removeStar, so taking the first entry size times
        // empties the list.
        for (i in stars.size downTo 1) {
            stars[0].finish()
        }
    }

    override fun doContentPlay(play: Boolean) {
        if (spawnTimer.isRunning == play) return
        spawnTimer.isRunning = play
    }

    override fun doContentVisible(visible: Boolean) {
        if (visible) spawnTimer.events.addListener(listener)
        else spawnTimer.events.removeListener(listener)
    }

    private fun resetSpawnTimer() {
        var delay = (MathUtil.randomInRange(FloatRange(10f, 40f)) * 1000).toLong()
        // The delay is usually 10 to 40 s. With a 1 percent chance it is only 0 to 200 ms, so a
        // second star follows almost at once.
        if (Random2.nextFloat() < 0.01) delay = MathUtil.randomInRange(FloatRange(0f, 200f)).toLong()
        spawnTimer.setDelay(delay)
        spawnTimer.start()
    }
}
