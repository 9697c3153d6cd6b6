package yo.lib.gl.town.dog

import rs.lib.mp.pixi.PixiEvent
import yo.lib.gl.town.creature.StreetCreature
import yo.lib.gl.town.creature.StreetCreatureContext

/**
 * A street dog built from the "dog" armature factory. It plays one of four sounds when tapped, at
 * twice the base tap volume factor, and on each tick it advances its body animation before running
 * the base creature tick.
 */
class Dog(creatureContext: StreetCreatureContext): StreetCreature(creatureContext) {
    companion object {
        const val ANIMATION_SPEED = 20f
        const val VECTOR_SCALE = 0.35f
    }

    init {
        val factory = creatureContext.armatureFactoryCollection.getFactory("dog")
        // Each new dog takes the shared counter's current value and then increments it, so
        // successive dogs get successive numbers.
        name = "dog-" + ourNameCounter
        ourNameCounter += 1
        body = (DogBody(this, factory))
        this.tapSoundNames = arrayOf("dog-05", "dog-06", "dog-07", "dog-08")
        this.tapVolumeFactor = 0.2f
    }

    val dogBody: DogBody
        get() = (body as DogBody)

    protected override fun doTap(e: PixiEvent) {
        makeTapSound()
    }

    fun randomise() {
        dogBody.randomise()
    }

    override fun tick(ms: Long) {
        // A disposed dog skips both the body advance and the base tick.
        if (this.isDisposed) return
        if (body.isPlay) {
            body.advanceTime(ms)
        }
        super.tick(ms)
    }
}
