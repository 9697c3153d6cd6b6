package yo.lib.gl.effects.smoke

import app.bridge.FloatRange
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.RegionImage

/**
 * Chimney smoke: a [Puff] emitter at this object's origin sends slow puffs of the given textures
 * up from the chimney; they live in a layer of this object, so its colour transform tints them.
 * Puffs are sent while [play] is on and emission is started; the colder the air
 * ([setTemperature]), the more often and the denser the puffs, none from 20 degrees up.
 */
class Smoke(textures: Array<RegionImage>) : DisplayObjectContainer() {
    /** When true, the smoke plays as soon as it is on stage. */
    var autoPlay = true
    private val puff = Puff(textures, this)
    var play: Boolean
        get() = puff.play
        set(value) {
            puff.play = value
        }
    private var emitting = true
    private var temperature = 0f
    private var time = 0f

    init {
        addChild(puff)
        puff.offsetY = -60f
        puff.lifetime = 3500L
        puff.sizeRange = FloatRange(8f, 40f)
        puff.speedRange = FloatRange(0.6f, 1f)
        update()
    }

    fun setTemperature(value: Float) {
        temperature = value
        update()
    }

    fun getTemperature(): Float = temperature

    /** The local hour the smoke is shown at. */
    fun getTime(): Float = time

    fun setTime(value: Float) {
        time = value
    }

    fun startEmitting() {
        emitting = true
        update()
        puff.restart()
    }

    fun stopEmitting() {
        emitting = false
        update()
    }

    fun isEmitting(): Boolean = puff.isEmitting()

    /**
     * Time between puffs in ms for the current temperature: 400 at -20 and below, growing to 2000
     * at 15 and up.
     */
    fun emitInterval(): Long {
        val t = temperature.coerceIn(-20f, 15f)
        return (400 + (t + 20f) / 35f * 1600).toLong()
    }

    /** Moves the smoke on by [dt] ms (the stage's ticker does it while playing). */
    fun advance(dt: Long) {
        puff.advance(dt)
    }

    private fun update() {
        puff.emitting = emitting && temperature < 20f
        puff.emitInterval = emitInterval()
        // Denser in cold air: 1 at -10 and below, 0.2 at 14 and up.
        puff.intensity = ((20f - temperature) / 30f).coerceIn(0.2f, 1f)
    }

    override fun doStageAdded() {
        if (autoPlay) play = true
    }
}
