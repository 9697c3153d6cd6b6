/*
 * A bus car with fixed speed and its own sounds; unless it is a double-decker, it hides the
 * second-deck body, overlay, roof and cabin parts before lights are set up.
 */
package yo.lib.gl.town.car

import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.gl.town.street.StreetLife

class Bus(streetLife: StreetLife) : Car(streetLife, "BusSymbol") {
    var doubleDecker = false

    @Override
    override fun doStageAddedBeforeLight() {
        // Read only here, so doubleDecker must be set before the bus is added to the stage.
        if (doubleDecker) return
        var body = container.getChildByName("body") as DisplayObjectContainer
        body.getChildByName("body2").visible = false
        body.getChildByName("backOverlay2").visible = false
        body.getChildByName("roof2").visible = false
        var cabin = container.getChildByName("cabin") as DisplayObjectContainer
        cabin.getChildByName("cabin2").visible = false
    }

    @Override
    override fun doTapSound() {
        if (this.state == 1) {
            honk("bus_applause", 10f)
        } else {
            honk("bus_ouch", 10f)
        }
    }

    init {
        setVectorIdentityWidth(380f)
        wheelRadius = 23.2f
        // Equal minimum and maximum give every bus the same speed, 0.1.
        setSpeedRange(0.1f, 0.1f)
        addHeadlight(189f, -32f)
        setVectorGroundLightPoint(35f, 25f)
        honkSoundNames = arrayOf("honk-bus")
    }
}
