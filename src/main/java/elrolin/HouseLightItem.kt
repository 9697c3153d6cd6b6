/*
 * Tints a house's light part by whether the cafe room's light is on. It uses the "light" transform
 * when the light is on and the plain transform at distance 225 when it is off. It listens to the
 * light's switch event while attached, and it also recomputes on landscape context changes.
 * Content with a "snow" child gets the snow tinted separately, and the on/off transform is then
 * applied to "body" instead of the whole object.
 */
package elrolin

import landscape2.ChangeFlags
import rs.lib.mp.color.ColorTransform
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import town.CafeHousePart
import yo.lib.mp.gl.landscape.core.LandscapePart

class HouseLightItem(path: String, private val house: CafeHousePart): LandscapePart(path) {
    /**
     * Added in doAttach and removed in doDetach, so light switches update the part only while it
     * is attached.
     */
    private val switchListener = object: EventListener<Any?> {
        override fun onEvent(event: Any?) {
            val event = event as Event?
            update()
        }
    }

    private fun update() {
        updateLight()
    }

    private fun updateLight() {
        val on = house.cafeRoom.light.on

        val baseTransform = ColorTransform.create()
        val lightTransform = ColorTransform.create()
        var dob = dob ?: throw IllegalStateException("Required value was null.")
        // Both transforms are filled every time, so only the on flag decides which one is applied
        // below.
        context.findColorTransform(baseTransform, 225.0F)
        context.findColorTransform(lightTransform, 225.0F, "light")

        // when the content has a "snow" child, the transform goes to its "body" child instead
        if (dob is DisplayObjectContainer) {
            val snow = container.getChildByNameOrNull("snow")
            if (snow != null) {
                if (on) {
                    snow.colorTransform = lightTransform
                } else {
                    // With the light off, the snow uses its own "snow" transform rather than the
                    // base one.
                    val snowTransform = ColorTransform.create()
                    context.findColorTransform(snowTransform, 225.0F, "snow")
                    snow.colorTransform = snowTransform
                }
                // dob now points at "body", so the transform set below reaches only the body and
                // the snow keeps its own tint.
                dob = container.getChildByName("body")
            }
        }
        
        if (on) {
            dob.colorTransform = lightTransform
        } else {
            dob.colorTransform = baseTransform
        }
    }

    override fun doAttach() {
        house.cafeRoom.light.onSwitch.add (switchListener)
        update()
    }

    override fun doDetach() {
        // Matches the add in doAttach, so the house light stops triggering updates after detach.
        house.cafeRoom.light.onSwitch.remove(switchListener)
    }

    override fun doInit() {
        distance = 225f
    }

    override fun doLandscapeContextChange(delta: ChangeFlags) {
        if(delta.allChanged){
            update()
        }
        else if(delta.lightChanged){
            updateLight()
        }
    }
}
