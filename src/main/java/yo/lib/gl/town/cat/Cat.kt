/*
 * Defines the street cat creature. Each cat gets a numbered name and a CatBody built from the
 * "cat" armature factory. Each tick advances the armature animation while it plays and then the
 * base creature logic. A tap always plays the meow, and only a running CatBrowseScript reacts by
 * sending the cat off. The companion constants bound and scale the speeds that the browse script
 * uses.
 */
package yo.lib.gl.town.cat

import app.bridge.FloatRange
import log.Log2
import rs.lib.mp.pixi.PixiEvent
import yo.lib.gl.town.creature.StreetCreature
import yo.lib.gl.town.creature.StreetCreatureContext

class Cat(context: StreetCreatureContext) : StreetCreature(context) {
    val catBody: CatBody
        get() = _body as CatBody

    init {
        name = "cat-" + ourNameCounter
        // The counter is shared by all cats, so names follow creation order.
        ourNameCounter++
        val factory = context.armatureFactoryCollection.getFactory("cat")
        _body = CatBody(this, factory)
        tapSoundNames = arrayOf("cat-01")
    }

    override fun doTap(e: PixiEvent) {
        makeTapSound()
        val s = script
        if (s is CatBrowseScript) {
            s.tapped()
        } else {
            Log2.i("Cat.onMouseDown() Not a browse script")
        }
    }

    fun randomise() {
        catBody.randomise()
    }

    override fun tick(delta: Long) {
        if (isDisposed) return
        // The animation is advanced before super.tick, so the base logic sees the new pose.
        if (_body.isPlay) {
            _body.advanceTime(delta)
        }
        super.tick(delta)
    }

    companion object {
        @JvmField
        val SPEED_RANGE = FloatRange(.02f, .12f)
        /**
         * That is 0.0002.
         */
        const val ACCELERATION = .00005f * 4
        const val REGULAR_SPEED = .04f
        const val ANIMATION_SPEED = 20f
        const val VECTOR_SCALE = .5f
    }
}
