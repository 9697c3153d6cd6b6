/*
 * Defines the school bus street car: its size, wheel radius, fixed speed, headlight, ground-light
 * point and honk sound. The constructor also shows each of the seven child figures in the cabin at
 * random. Tap sounds depend on the car state, and cabin lighting tints the body and only the
 * figures that are shown.
 */
package yo.lib.gl.town.car

import kotlin.random.Random
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.gl.town.street.StreetLife

class SchoolBus(streetLife: StreetLife) : Car(streetLife, "SchoolBusSymbol") {

    init {
        setVectorIdentityWidth(386f)
        wheelRadius = 23.2f

        setSpeedRange(.1f, .1f)
        addHeadlight(178f, -39f)
        setVectorGroundLightPoint(35f, 25f)
        honkSoundNames = arrayOf("honk-bus")

        // randomly show the kids in the cabin
        val cabin = container.getChildByName("cabin") as DisplayObjectContainer
        val kids = cabin.getChildByName("kids") as DisplayObjectContainer
        // Each of the seven figures is shown with probability 0.8 on its own, so on average 5.6
        // are visible, and an empty cabin is possible.
        for (i in 1..KID_COUNT) {
            kids.getChildByName("k" + i).isVisible = Random.nextFloat() < 0.8
        }
    }


    override fun doTapSound() {
        // State 1 plays the applause clip; any other state plays the ouch clip.
        if (state == 1) {
            honk("bus_applause")
        } else {
            honk("bus_ouch")
        }
    }

    override fun doUpdateCabinLight(dob: DisplayObject) {
        val cc = dob as DisplayObjectContainer
        val body = cc.getChildByName("body")
        body.colorTransform = airLight
        val cr = cc.getChildByName("kids") as DisplayObjectContainer
        for (i in 1..KID_COUNT) {
            val k = cr.getChildByName("k" + i)
            // Hidden figures keep their old tint.
            if (!k.isVisible) continue
            k.colorTransform = light
        }
        body.colorTransform = airLight
    }

    companion object {
        private const val KID_COUNT = 7
    }
}
