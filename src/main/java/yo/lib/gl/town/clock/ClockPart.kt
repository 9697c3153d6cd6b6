/*
 * Ties the clock to the landscape part lifecycle. Attaching builds a Clock on the part's
 * container, play changes are forwarded to it, and detaching disposes it. The part also tints the
 * face and hands with the landscape context's color transforms for its distance, and refreshes
 * them when the light changes.
 */
package yo.lib.gl.town.clock

import geometry.DobRectProvider
import landscape2.ChangeFlags as LandscapeContextDelta
import rs.lib.mp.color.ColorTransform
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.core.LandscapePart

class ClockPart(path: String, distance: Float) : LandscapePart(path) {
    private lateinit var clock: Clock

    init {
        this.distance = distance
    }

    override fun doAttach() {
        val container = container
        // Gives the container a centred hit rect only when it has none, keeping any existing one.
        if (container.hitRect == null) {
            container.hitRect = DobRectProvider.centeredRect(container)
        }
        clock = Clock(landscape, container)

        // clock exists only from here on, so doPlay, doDetach and update depend on doAttach having
        // run first.
        clock.setPlay(isPlay())
        update()
    }

    override fun doDetach() {
        clock.dispose()
    }

    private fun updateLight() {
        val lightness = context.momentModel.isNight
        val c = container
        val parentColorTransform = ColorTransform.create()
        context.findColorTransform(parentColorTransform, distance)
        val childColorTransform = ColorTransform.create()
        context.findColorTransform(childColorTransform, distance, "light")
        val faceDob: DisplayObject = c.getChildByName("face")
        val hourDob: DisplayObject = c.getChildByName("hour_handle")
        val minuteDob: DisplayObject = c.getChildByName("minute_handle")
        // At night the face takes the transform found with "light", while both hands always keep
        // the plain one.
        faceDob.colorTransform = if (lightness) childColorTransform else parentColorTransform
        hourDob.colorTransform = parentColorTransform
        minuteDob.colorTransform = parentColorTransform
    }

    override fun doPlay(play: Boolean) {
        clock.setPlay(play)
    }

    private fun update() {
        clock.update()
        updateLight()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        // A full change re-syncs the hands and the tint; a light-only change just re-tints.
        if (delta.allChanged) {
            update()
        } else {
            if (delta.lightChanged) {
                updateLight()
            }
        }
    }
}
