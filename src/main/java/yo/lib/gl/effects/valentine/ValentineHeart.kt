/*
 * Switches a heart prop between lit and unlit states on each landscape context change, tinting the
 * visible parts for myDistance. attach must run before any change event, since it resolves the
 * children named light_on, light_off and glow and subscribes to the change event. detach
 * unsubscribes.
 */
package yo.lib.gl.effects.valentine

import landscape2.LandscapeContext
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

class ValentineHeart(private val landscapeContext: LandscapeContext, private val myDistance: Float) {
    private lateinit var on: DisplayObject
    private lateinit var glow: DisplayObject
    private lateinit var off: DisplayObject
    lateinit var container: DisplayObjectContainer

    fun attach(container: DisplayObjectContainer) {
        this.container = container
        on = container.getChildByName("light_on")
        off = container.getChildByName("light_off")
        glow = container.getChildByName("glow")
        landscapeContext.changeEvent.add(onLandscapeContextChange)
    }

    fun detach() {
        landscapeContext.changeEvent.remove(onLandscapeContextChange)
    }

    private val onLandscapeContextChange = EventListener { _: DeltaEvent ->
        val isDay = !landscapeContext.momentModel.isNight
        on.isVisible = isDay
        glow.isVisible = isDay
        off.isVisible = !isDay

        if (isDay) {
            val ct = on.requestColorTransform()
            landscapeContext.findColorTransform(ct, myDistance, "light")
            on.colorTransform = ct
            on.applyColorTransform()
            // The glow reuses the lit sprite's transform object, so both get identical tinting.
            glow.colorTransform = ct
            glow.applyColorTransform()
        } else {
            val ct = off.requestColorTransform()
            landscapeContext.findColorTransform(ct, myDistance, "light")
            off.colorTransform = ct
            off.applyColorTransform()
        }
    }
}
