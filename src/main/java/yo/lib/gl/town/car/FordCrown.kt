/*
 * Draws a car that is either plain with a random color or, when police is set, white with a logo,
 * flasher, stripe and beacon light. police must be set before the car reaches the stage, because
 * the beacon is created only in doStageAddedBeforeLight and disposed in doRemoved. doUpdateLight
 * then keeps the police parts and the beacon tinted to the current light.
 */
package yo.lib.gl.town.car

import random.MathUtil
import rs.lib.mp.pixi.TextureBitmap
import yo.lib.gl.effects.beaconLight.BeaconLight
import yo.lib.gl.town.street.StreetLife

class FordCrown(streetLife: StreetLife) : Car(streetLife, "FordCrownSymbol") {

    @JvmField
    var police: Boolean = false

    override fun getDirection(): Int {
        return super.getDirection()
    }

    override fun setDirection(value: Int) {
        // Returning on an unchanged direction skips re-running the logo update.
        if (direction == value) return
        super.setDirection(value)
        if (police) updatePoliceLogoDirection()
    }

    private fun updatePoliceLogoDirection() {
        val police_logo_mc = container.getChildByName("policeLogo")
        police_logo_mc.visible = police
        if (!police) return
        // Direction 2 keeps the logo unscaled; any other direction mirrors it horizontally.
        police_logo_mc.scaleX = if (direction == 2) 1f else -1f
    }

    override fun doRemoved() {
        // Nulling the field after disposal keeps doUpdateLight from recoloring a disposed beacon.
        beaconLight?.dispose()
        beaconLight = null
        super.doRemoved()
    }

    override fun doStageAddedBeforeLight() {
        val actorsSpriteTree = streetLife.actorsSpriteTree
        // Beacon geometry scales with the landscape: with landscapeVectorScale 1, s is 0.85,
        // giving ray length 127.5, angle delta 17 and an offset of (-7.65, -50.15).
        val s = landscapeVectorScale * 0.85f
        if (police) {
            color1 = 0xffffff
            flasherColor = if (direction == 1) 0x70a6ff else 0xff4e4a
        } else {
            color1 = MathUtil.randomInt(COLORS)
        }
        honkSoundNames = CarSound.CUTE
        updatePoliceLogoDirection()
        if (police) {
            val lamp = actorsSpriteTree.getDisplayObject("BeaconLight_Lamp") as TextureBitmap
            val ray = actorsSpriteTree.getDisplayObject("BeaconLight_Ray") as TextureBitmap
            val beacon = BeaconLight(lamp, ray)
            beaconLight = beacon
            container.addChild(beacon)
            beacon.name = "beaconLight_mc"
            beacon.scaleX = 2f
            beacon.scaleY = 2f
            beacon.setRayLength(150 * s)
            beacon.setAngleDelta(20 * s)
            beacon.x = -9 * s
            beacon.y = -59 * s
        }
    }

    override fun doTapSound() {
        // Non-police cars use the base tap sound; a police car in state 1 plays the radio clip,
        // and in any other state it plays the siren.
        if (!police) {
            super.doTapSound()
            return
        }
        if (state == 1) {
            honk("police_radio")
            return
        }
        honk("police_siren")
    }

    override fun doUpdateLight() {
        val s1 = container.getChildByName("flasher")
        s1.visible = police
        super.doUpdateLight()
        var darkColor = 0xff4e4a
        var brightColor = 0xfdaaa8
        // Direction 1 picks the other pair, matching the flasher color chosen at stage add; isDark
        // selects the darker shade of the pair.
        if (direction == 1) {
            darkColor = 0x70a6ff
            brightColor = 0xa8d0fd
        }
        beaconLight?.colorLight = if (isDark) darkColor else brightColor
        val policeStripe = container.getChildByNameOrNull("policeStripe")
        if (policeStripe != null) {
            policeStripe.visible = police
            policeStripe.colorTransform = light
        }
        val policeLogo = container.getChildByNameOrNull("policeLogo")
        if (policeLogo != null) {
            policeLogo.visible = police
            policeLogo.colorTransform = light
        }
        updateBeaconLight()
    }

    companion object {

        val COLORS = intArrayOf(0x303030, 0x888888, 0xeeeeee, 0x552726, 0x21324e, 0xb29987)
    }
}
