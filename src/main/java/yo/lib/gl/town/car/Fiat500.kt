/*
 * A Fiat 500 car whose police flag turns on a logo, stripe and flasher, police sounds, and a
 * beacon light. The beacon is built from sprite-tree parts when the stage is added, and disposed
 * and cleared on removal. The logo is mirrored whenever the direction changes.
 */
package yo.lib.gl.town.car

import random.MathUtil
import rs.lib.mp.pixi.Sprite
import yo.lib.gl.effects.beaconLight.BeaconLight
import yo.lib.gl.town.street.StreetLife

class Fiat500(streetLife: StreetLife) : Car(streetLife, "Fiat500Symbol") {

    var police = false

    init {
        setVectorIdentityWidth(130f)
        addHeadlight(63f, -25f)
    }

    private fun updatePoliceLogoDirection() {
        val policeLogo = container.getChildByName("policeLogo")
        policeLogo.isVisible = police
        if (!police) return

        // Mirrors the logo horizontally for any direction other than 2.
        val scaleX = if (direction == 2) 1f else -1f
        policeLogo.scaleX = scaleX
    }

    override fun doRemoved() {
        // Disposes the beacon only if it is not already disposed, then nulls the field so Car's
        // beacon checks skip it.
        beaconLight?.takeIf {
            !it.isDisposed
        }?.let {
            it.dispose()
            beaconLight = null
        }
        super.doRemoved()
    }

    override fun doStageAddedBeforeLight() {
        // A color1 of -1 is replaced: police cars get a fixed colour, and others get a random pick
        // from CarColor.BUG.
        if (color1 == -1) {
            color1 = if (police) 2706050 else MathUtil.randomInt(CarColor.BUG)
        }
        honkSoundNames = CarSound.CUTE

        updatePoliceLogoDirection()

        val actorsSpriteTree = streetLife.actorsSpriteTree
        // create beacon light
        val vectorScale = landscapeVectorScale * Car.SYMBOL_SCALE
        if (police) {
            val lamp = actorsSpriteTree.requireDisplayObject("BeaconLight_Lamp") as Sprite
            val ray = actorsSpriteTree.requireDisplayObject("BeaconLight_Ray") as Sprite
            val light = BeaconLight(lamp, ray)
            beaconLight = light
            container.addChild(light)
            light.name = "beaconLight_mc"
            light.setVectorScale(vectorScale)
            light.setRayLength(150 * vectorScale)
            light.setAngleDelta(20f)
            light.setX(-5 * vectorScale)
            light.setY(-65 * vectorScale)
        }
    }

    override fun doTapSound() {
        if (!police) {
            super.doTapSound()
            return
        }

        // In state 1 the police car plays the radio sound; in any other state it plays the siren.
        if (state == 1) {
            honk("police_radio")
        } else {
            honk("police_siren")
        }
    }

    override fun doUpdateLight() {
        super.doUpdateLight()
        val police = police
        var c = container
        var dob = c.getChildByNameOrNull("flasher")
        // Each police part is shown only for police cars and lit with the current light, after
        // Car's own flasher handling.
        if (dob != null) {
            dob.isVisible = police
            dob.setColorTransform(light)
        }
        dob = c.getChildByNameOrNull("policeStripe")
        if (dob != null) {
            dob.isVisible = police
            dob.setColorTransform(light)
        }
        dob = c.getChildByNameOrNull("policeLogo")
        if (dob != null) {
            dob.isVisible = police
            dob.setColorTransform(light)
        }
    }

    override fun setDirection(value: Int) {
            // An unchanged direction returns early; the logo needs refreshing only for police
            // cars, since it stays hidden otherwise.
            if (direction == value) return
            super.setDirection(value)
            if (police) updatePoliceLogoDirection()
        }
}
