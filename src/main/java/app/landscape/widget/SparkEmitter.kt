/*
 * Shows a drifting field of sparkle sprites taken from the UI atlas by sparkSymbol, which must be
 * set before start(). start() must run while the emitter is on a stage: it subscribes to the app
 * ticker and adds the first spark. On each tick every spark's phase grows from 0 to 1, driving its
 * alpha up then down and its scale from startScale to endScale. A spark that reaches the end is
 * moved to a new random spot and restarted, new ones are added up to maxCount, and a limited run
 * ends in finish(), which unsubscribes and, by default, detaches the emitter.
 */
package app.landscape.widget

import core.Log
import app.weather.landscape.WeatherStage
import landscape2.LandscapeContext
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.Box
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Sprite
import app.widget.clock.TickTimer
import kotlin.math.abs
import kotlin.random.Random

class SparkEmitter(val landscapeContext: LandscapeContext) : Box() {

    lateinit var sparkSymbol: String
    var sparkLifetime: Long = 3000L
    var spawnInterval: Long = 1000
    var maxCount = 10
    var startScale = 3f
    var endScale = 7f
    /**
     * A value of -1 means the emitter runs until finish() is called; any other value is the length
     * of the run in milliseconds, copied into remainingDuration by start().
     */
    var activeDuration: Long = -1L
    private var removeOnFinish = true

    private var remainingDuration = -1L
    var peakAlpha = 0.45f
    /**
     * A value of -1 means no spawn countdown is pending.
     */
    private var spawnDelay = -1L
    private lateinit var ticker: TickTimer


    private var running: Boolean = false

    private val tickListener = EventListener {
        var dt = landscapeContext.appSettings.ticker.delta
        // The step is capped at 100 ms, so a long gap between ticks cannot push every spark far
        // ahead at once.
        if (dt > 100) dt = 100L
        var stashedSparks: MutableList<DisplayObject>? = null
        children.forEach { spark ->
            // phase runs from 0 to 1 over a spark's lifetime
            var phase = spark.data as Float
            phase += dt.toFloat() / sparkLifetime
            if (phase > 1) {
                // If a limited run has less time left than one lifetime, an expired spark is
                // queued for removal rather than restarted. Removal waits until after the loop so
                // that children is not changed while it is being iterated.
                if (remainingDuration != -1L && remainingDuration < sparkLifetime) {
                    if (stashedSparks == null) stashedSparks = ArrayList()
                    stashedSparks!!.add(spark)
                    return@forEach
                }
                positionSpark(spark as Sprite)
                phase = 0.0f
            }
            spark.data = phase
            // alpha peaks in the middle of the lifetime
            val distance = phase - 0.5f
            // For example, phase 0.25 gives distance -0.25 and alpha (1 - 0.5) * 0.45 = 0.225;
            // phase 0.5 gives the full peakAlpha, and phases 0 and 1 give zero.
            val alpha = (1 - abs(distance)*2) * peakAlpha
            spark.alpha = alpha
            val scale = startScale + (endScale - startScale) * phase
            spark.scaleX = scale
            spark.scaleY = scale
        }
        stashedSparks?.forEach { spark ->
            removeChild(spark)
        }

        // A new spark is added only below maxCount, and only when the remaining run is longer than
        // a full lifetime.
        if (children.size < maxCount && (remainingDuration == -1L || sparkLifetime < remainingDuration)) {
            if (spawnDelay == -1L) {
                // With the defaults this is integer division, 1000 / 10 = 100 ms between spawns.
                spawnDelay = spawnInterval / maxCount
            }
            if (spawnDelay != -1L) {
                spawnDelay -= dt
                if (spawnDelay < 0L) {
                    spawnDelay = -1
                    addSpark()
                }
            }
        }
        if (remainingDuration != -1L) {
            remainingDuration -= dt
            if (remainingDuration <= 0) {
                finish()
            }
        }
    }



    private fun addSpark() {
        val tree = WeatherStage.get().textures.uiAtlas().dobTree ?: error("Required value was null.")
        val spark = tree.getDisplayObject(sparkSymbol) as Sprite
        spark.color = 0xFFFFFF
        spark.pivotX = spark.width / 2f
        spark.pivotY = spark.width / 2f
        spark.scaleX = startScale
        spark.scaleY = startScale
        positionSpark(spark)
        spark.data = 0f
        spark.alpha = 0f
        addChild(spark)
        Log.debug("spark added, count=${children.size}")
    }

    private fun positionSpark(spark: Sprite) {
        // With the pivot at the sprite's centre, x ranges from half the sprite's width to width
        // minus that half, which keeps the sprite inside the box horizontally.
        spark.x = spark.width / 2 + (width - spark.width) * Random.nextFloat()
        spark.y = height * Random.nextFloat()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        // Leaving the stage while running stops the ticker subscription.
        if (running) {
            finish()
        }
    }

    fun finish() {
        running = false
        ticker.tickSignal.remove(tickListener)
        if (removeOnFinish) {
            parent?.removeChild(this)
        }
    }

    fun start() {
        running = true
        remainingDuration = activeDuration
        // `running` and `remainingDuration` are set before this check, which throws
        // IllegalStateException when there is no stage.
        check(stage != null) { "Required value was null." }
        ticker = landscapeContext.appSettings.ticker
        ticker.tickSignal.add(tickListener)
        if (children.size < maxCount) {
            addSpark()
        }
    }
}
