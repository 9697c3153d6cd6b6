package balloon

import app.bridge.FloatRange
import landscape2.ChangeFlags
import random.MathUtil
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.Actor2d
import timer.DelayTimer
import yo.lib.mp.gl.landscape.core.LandscapePart
import kotlin.math.abs

/**
 * Hot-air balloons. While the landscape plays in calm, dry weather, now and then a balloon leaves
 * the ground (groundY) at spawnX, or at a random place from position across width (the land's
 * width when unset), climbs and drifts with the wind, and is removed above the top of heightRange
 * (vector units over the ground). They are drawn just below the anchor's display object.
 */
class BalloonsPart(path: String, anchor: String?) : LandscapePart(path, anchor) {
    var heightRange = FloatRange(350f, 1000f)
    private var groundY = Float.NaN
    private var position = 0f
    private var width = Float.NaN
    private var spawnX = Float.NaN
    val balloons = ArrayList<Actor2d>()
    private val spawnTimer = DelayTimer(1000L, 1)

    private val spawnListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            if (isFlyingWeather()) spawnBalloon()
            scheduleSpawn()
        }
    }

    private val tickListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            if (isPlay()) moveBalloons(context.renderer.ticker.getDeltaMs())
        }
    }

    init {
        spawnTimer.onTick.add(spawnListener)
    }

    fun setGroundY(value: Float) {
        groundY = value
    }

    fun setWidth(value: Float) {
        width = value
    }

    fun setPosition(value: Float) {
        position = value
    }

    fun setSpawnX(value: Float) {
        spawnX = value
    }

    /**
     * Balloons go up only without precipitation and with wind below 6 m/s.
     */
    fun isFlyingWeather(): Boolean {
        val weather = context.getWeather()
        return !weather.sky.precipitation.have() && abs(context.getWindSpeed()) < MAX_WIND
    }

    /**
     * Launches one balloon, or none when the landscape has no balloon symbol.
     */
    fun spawnBalloon(): Actor2d? {
        val dob = buildDobForKeyOrNull(SYMBOL) ?: return null
        val balloon = Actor2d(dob)
        setDistanceColorTransform(balloon.content, DISTANCE)
        val vectorScale = vectorScale
        val x = if (!spawnX.isNaN()) spawnX else {
            val span = if (width.isNaN()) view.landWidth.toFloat() else width
            position + MathUtil.randomBetween(0f, span)
        }
        balloon.setWorldX(x)
        balloon.setWorldY(if (groundY.isNaN()) heightRange.start * vectorScale else groundY)
        // Each balloon climbs at its own pace, 15 to 30 vector units a second.
        balloon.vy = -MathUtil.randomBetween(15f, 30f) * vectorScale
        container.addChild(balloon)
        balloons.add(balloon)
        return balloon
    }

    /**
     * Moves the balloons by the milliseconds passed; the wind carries them 3 units a second per m/s.
     */
    fun moveBalloons(deltaMs: Long) {
        val vectorScale = vectorScale
        val ground = if (groundY.isNaN()) heightRange.start * vectorScale else groundY
        val top = ground - heightRange.end * vectorScale
        val dx = context.getWindSpeed() * 3f * vectorScale * deltaMs / 1000f
        for (balloon in ArrayList(balloons)) {
            balloon.setWorldX(balloon.getWorldX() + dx)
            balloon.setWorldY(balloon.getWorldY() + balloon.vy * deltaMs / 1000f)
            if (balloon.getWorldY() < top) removeBalloon(balloon)
        }
    }

    private fun removeBalloon(balloon: Actor2d) {
        balloons.remove(balloon)
        balloon.parent?.removeChild(balloon)
        balloon.dispose()
    }

    private fun scheduleSpawn() {
        spawnTimer.reset()
        if (!isPlay()) return
        // One balloon in 20 s to 3 min.
        spawnTimer.setDelay(MathUtil.randomBetween(20000f, 180000f).toLong())
        spawnTimer.start()
    }

    override fun doAttach() {
        context.renderer.ticker.onTick.add(tickListener)
        scheduleSpawn()
    }

    override fun doDetach() {
        context.renderer.ticker.onTick.remove(tickListener)
        spawnTimer.reset()
        for (balloon in ArrayList(balloons)) removeBalloon(balloon)
    }

    override fun doDispose() {
        spawnTimer.dispose()
    }

    override fun doLandscapeContextChange(delta: ChangeFlags) {
        if (delta.allChanged || delta.lightChanged) {
            for (balloon in balloons) setDistanceColorTransform(balloon.content, DISTANCE)
        }
    }

    override fun doPlay(play: Boolean) {
        scheduleSpawn()
    }

    companion object {
        private const val SYMBOL = "Balloon"
        private const val MAX_WIND = 6f
        private const val DISTANCE = 1000f
    }
}
