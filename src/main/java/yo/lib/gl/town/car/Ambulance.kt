/*
 * An ambulance car that, once added to the stage, builds a beacon light from two street-life
 * textures and attaches it to its container. The light is disposed on removal, and a tap plays the
 * siren in state 1 or a honk otherwise.
 */
package yo.lib.gl.town.car

import rs.lib.mp.pixi.TextureBitmap
import yo.lib.gl.effects.beaconLight.BeaconLight
import yo.lib.gl.town.street.StreetLife

class Ambulance(streetLife: StreetLife) : Car(streetLife, "AmbulanceSymbol") {

    @Override
    override fun doAdded() {
        super.doAdded()
        var actorsSpriteTree = streetLife.actorsSpriteTree
        // One scale drives both the size and the placement: at scale 1 the ray is 150 long and the
        // light sits at (15, -86).
        var scale = landscapeVectorScale * 0.85f
        var lamp = actorsSpriteTree.requireDisplayObject("BeaconLight_Lamp") as TextureBitmap
        var ray = actorsSpriteTree.requireDisplayObject("BeaconLight_Ray") as TextureBitmap
        var light = BeaconLight(lamp, ray)
        this.beaconLight = light
        container.addChild(light)
        light.name = "beaconLight_mc"
        light.scaleX = 2f
        light.scaleY = 2f
        light.setVectorScale(scale)
        light.setRayLength(150 * scale)
        light.setAngleDelta(20f)
        light.x = 15 * scale
        light.y = -86 * scale
        light.colorLight = 0x70a6ff
        // Applies the beacon state set by setBeaconOn(true) in init to the newly built light.
        updateBeaconVisibility()
    }

    @Override
    override fun doRemoved() {
        var light = beaconLight
        // Skips a light that was never built or is already disposed, and clears the reference.
        if (light != null && !light.isDisposed) {
            light.dispose()
            this.beaconLight = null
        }
        super.doRemoved()
    }

    @Override
    override fun doTapSound() {
        if (state == 1) {
            honk("ambulance_siren")
        } else {
            honk("ambulance_honk")
        }
    }

    init {
        setVectorIdentityWidth(162f)
        addHeadlight(67.5f, -27f)
        setBeaconOn(true)
    }
}
