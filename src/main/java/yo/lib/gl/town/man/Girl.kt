package yo.lib.gl.town.man

import yo.lib.gl.town.creature.StreetCreatureContext

class Girl(creatureContext: StreetCreatureContext) :
    Man(creatureContext) {
    override fun randomise() {
        val vectorScale = vectorScale
        // The age has to be set before this point, because it sets the infant scale.
        identityScale *= AnthropoUtil.getInfantScaleForAge(this.age)
        super.randomise()
        // Dividing by vectorScale keeps the on-screen animation speed constant when the vector art
        // is scaled. Set after the base class, which sets a man's speeds.
        animationXSpeed = 15.6f / vectorScale
        animationZSpeed = 40.0f / vectorScale
    }

    init {
        val factory = creatureContext.armatureFactoryCollection.getFactory("girl")
        factory.lazyDisplayObjects = true
        body = GirlBody(this, factory)
        age = 16f
    }
}
