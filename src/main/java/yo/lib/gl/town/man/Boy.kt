package yo.lib.gl.town.man

import yo.lib.gl.town.creature.StreetCreatureContext

/**
 * Street figure built from the "boy" armature factory, with its age fixed at sixteen for the
 * age-based scaling.
 */
class Boy(creatureContext: StreetCreatureContext) : Man(creatureContext) {
    init {
        val armatureFactoryCollection = creatureContext.armatureFactoryCollection
        val factory = armatureFactoryCollection.getFactory("boy")
        factory.lazyDisplayObjects = true
        this.body = (BoyBody(this, factory))
        this.age = 16f
    }

    /**
     * The identity scale is shrunk for age before the base class randomises; the speeds, divided
     * by vectorScale, replace the base class's after it.
     */
    override fun randomise() {
        this.identityScale *= AnthropoUtil.getInfantScaleForAge(this.age)
        super.randomise()
        animationXSpeed = 15.6f / vectorScale
        animationZSpeed = 40f / vectorScale
    }
}
