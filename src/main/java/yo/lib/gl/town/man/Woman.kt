package yo.lib.gl.town.man

import yo.lib.gl.town.creature.StreetCreatureContext

/**
 * Street figure built from the "woman" armature factory and dressed by WomanBody.
 */
open class Woman(creatureContext: StreetCreatureContext) : Man(creatureContext) {
    init {
        val factory = creatureContext.armatureFactoryCollection.getFactory("woman")
        factory.lazyDisplayObjects = true
        body = WomanBody(this, factory)
        tapSoundNames = arrayOf("woman_laugh-01")
    }
}
