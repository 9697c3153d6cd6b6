package ocean.sinking

import app.ocean.OceanLife
import app.ocean.Splash
import core.Clock
import landscape2.ChangeFlags
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeView
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

/**
 * A thing afloat on the ocean (an iceberg, a boat, a duck, a sea creature), built from the season
 * tree's symbol [symbolName]. It drifts at [velocityX] (view units a second), bobs on the waves
 * as closely as its [buoyancy] lets it, and spins at [rotationSpeed] (radians a second) until its
 * [drag] stops it. While on stage it runs its behavior, is tinted anew when the light changes, and
 * hears the weather's changes (the wind) through [onTick]; it leaves the ocean life once it is
 * off screen or its behavior is over.
 */
open class OceanItem(val oceanLife: OceanLife, symbolName: String, val info: Info) :
    LandscapeActor(oceanLife.view, oceanLife.buildDobForKey(symbolName)) {

    /**
     * A kind of item: [size] is its height in vector units, [speed] its cruising speed in vector
     * units a second, [count] its share of the ocean life's spawns.
     */
    class Info(val size: Float, val speed: Float, val count: Int)

    /** How an item left the screen: just now, or it has stayed outside for a while. */
    enum class Mode { OFFSCREEN_INSTANT, OFFSCREEN_DELAYED }

    /**
     * The spray that a splashing item throws, for calm air: [windX] sets how long its drops fly (a
     * fifteenth of it, in seconds), [windY] how fast they leave.
     */
    class SplashParams {
        var windX = WIND_X
        var windY = WIND_Y

        fun reset() {
            windX = WIND_X
            windY = WIND_Y
        }

        companion object {
            private const val WIND_X = 15f
            private const val WIND_Y = 240f
        }
    }

    /**
     * What the item does each tick; the plain one drifts and floats ([advance]) and lets subclasses
     * [animate]. The item leaves the ocean once it finishes.
     */
    open class Behavior(@JvmField val actor: OceanItem) : Script() {
        override fun doTick(delta: Long) {
            val now = Clock.now()
            val height = actor.height / actor.scale
            advance(delta, now, height)
            animate(now, height)
        }

        /** Moves the item on by [time] ms and floats it on the wave at [now]. */
        protected fun advance(time: Long, now: Long, height: Float) {
            actor.advance(time, now, height)
        }

        protected open fun animate(now: Long, height: Float) {}

        /** The content's y at rest on the water line. */
        protected fun baseY(): Float = actor.baseY()
    }

    val view: LandscapeView
        get() = landscapeView

    /** The ocean life's layer: higher levels are drawn over lower ones. */
    var level = 4
    var isSubmerged = false
    var drag = 0.5f
    var buoyancy = 0.5f

    /** The bobbing's pace, in radians a second. */
    var waveFactor = 1f
    val speed = info.speed

    /** The cruising velocity, along the direction. */
    var velocity = 0f
    var velocityX = 0f
    var rotationSpeed = 0f
    var state = 0
        private set

    /** When the state last changed. */
    var startTime = 0L
        private set
    val splashParams = SplashParams()
    var splash: Splash? = null
    private var floatY = 0f
    private var spin = 0f
    private var offscreenMs = 0L
    private val wavePhase = Math.random() * 2 * PI

    private val contextListener = EventListener<DeltaEvent> { e ->
        val delta = checkNotNull(e).value as ChangeFlags
        if (delta.allChanged || delta.lightChanged) updateLight()
        if (delta.allChanged || delta.weatherChanged) onTick(e)
    }

    init {
        measure()
        scale = info.size * view.vectorScale / height.coerceAtLeast(1f)
        width *= scale
        height *= scale
    }

    private fun measure() {
        val bounds = MutablePoint()
        DisplayUtil.getTotalBounds(content, bounds)
        width = bounds.x
        height = bounds.y
    }

    /** Replaces the content with the season tree's symbol [name], keeping the item's size. */
    fun loadSymbol(name: String) {
        // The content is this actor's child only while the actor is added.
        val attached = content.parent === this
        if (attached) removeChild(content)
        content = oceanLife.buildDobForKey(name)
        if (attached) addChild(content)
        val size = height
        measure()
        scale = size / height.coerceAtLeast(1f)
        width *= scale
        height *= scale
    }

    /** 1 for a capsized boat or a struck iceberg. */
    fun setState(value: Int) {
        if (state == value) return
        state = value
        startTime = Clock.now()
    }

    fun isCapsized(): Boolean = state == 1

    open fun createBehavior(): Behavior = Behavior(this)

    /** Tints the content for the light at the item's depth. */
    open fun updateLight() {
        context.findColorTransform(content.requestColorTransform(), worldZ)
        content.applyColorTransform()
    }

    /** The weather changed (the wind); also called once as the item comes on stage. */
    open fun onTick(event: DeltaEvent) {}

    /** Out of the screen: the item leaves the ocean. */
    open fun onOffscreen(mode: Mode) {
        oceanLife.remove(this)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        velocityX = velocity
        updateLight()
        onTick(DeltaEvent(Event.CHANGE, ChangeFlags().apply { allChanged = true }))
        context.changeEvent.add(contextListener)
        val behavior = createBehavior()
        behavior.onFinishCallback = Script.FinishCallback { if (!it.isCancelled) oceanLife.remove(this) }
        runScript(behavior)
    }

    override fun doStageRemoved() {
        context.changeEvent.remove(contextListener)
        script?.cancel()
        super.doStageRemoved()
    }

    internal fun baseY(): Float = if (isSubmerged) height / scale * SUBMERGED_DEPTH else 0f

    internal fun advance(time: Long, now: Long, height: Float) {
        val dt = time * 0.001f
        worldX += velocityX * dt
        // The drag slows the spin; the buoyancy pulls the float to the wave's height.
        rotationSpeed *= exp(-drag * dt)
        spin += rotationSpeed * dt
        val wave = sin(now * 0.001 * waveFactor + wavePhase).toFloat() * height * WAVE_HEIGHT
        floatY += (wave - floatY) * (1 - exp(-buoyancy * SPRING * dt))
        content.y = baseY() + floatY
        content.rotation = spin
        splash?.tick(time)
        checkOffscreen(time)
    }

    private fun checkOffscreen(time: Long) {
        val half = width / 2
        val left = screenX + half < 0
        val right = screenX - half > landscapeView.rightEdge
        if (!left && !right) {
            offscreenMs = 0
            return
        }
        val leaving = (left && velocityX < 0) || (right && velocityX > 0)
        if (leaving) {
            onOffscreen(Mode.OFFSCREEN_INSTANT)
            return
        }
        // Outside and not leaving, but not coming in either (too slow, or turned back and forth by
        // the wind): let it go after a while.
        offscreenMs += time
        if (offscreenMs > OFFSCREEN_WAIT_MS) {
            onOffscreen(Mode.OFFSCREEN_DELAYED)
        }
    }

    companion object {
        /** How far under the surface a submerged item swims, in its heights. */
        private const val SUBMERGED_DEPTH = 0.4f

        /** The waves' height, in the item's heights. */
        private const val WAVE_HEIGHT = 0.04f
        /** How fast the buoyancy brings the float to the wave, a second. */
        private const val SPRING = 10f
        private const val OFFSCREEN_WAIT_MS = 10000L
    }
}
