/*
 * Colors a landscape part's display object from the landscape context by its distance and
 * material, optionally with snow, and forwards taps. On attach, the interactive flag and hit rect
 * are applied to a container dob, a tap listener that redispatches on onTap is attached, and the
 * colors are updated. Context changes to light or day, or a full change, run doUpdate again.
 */
package yo.lib.mp.gl.landscape.parts

import landscape2.ChangeFlags as LandscapeContextDelta
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.Rect2
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The distance is stored into LandscapePart's distance in init.
 */
open class TappableMaterialPart(name: String, distance: Float) : LandscapePart(name) {
    @JvmField
    var interactive: Boolean = false
    var hitRect: Rect2? = null
    val onTap: Signal<PixiEvent?> = Signal<PixiEvent?>()

    /**
     * If true, shows snow all year round (regardless of season).
     */
    var snowAlways: Boolean = false

    /**
     * If true, snow appears only when the current season is winter.
     */
    @JvmField
    var snowInWinter: Boolean = false

    var material = "ground"

    private val tapListener = TapListener()
    private val handleTap: TapListener.Handler2

    init {
        super.distance = distance
        handleTap = object : TapListener.Handler2() {
            override fun handle(e: PixiEvent?) {
                onTap.dispatch(e)
            }
        }
    }

    /**
     * A dob that is not a container gets no tap handling but is still colored.
     */
    override fun doAttach() {
        val dob = this.dob ?: return
        if (dob is DisplayObjectContainer) {
            val c = dob
            c.setInteractive(this.interactive)
            if (this.interactive) {
                this.hitRect?.let { r -> c.setHitRect(r) }
                this.tapListener.attach(c, handleTap)
            }
        }
        this.doUpdate()
    }

    override fun doDetach() {
        if (this.interactive) {
            this.tapListener.detach()
        }
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.allChanged || delta.lightChanged || delta.dayChanged) {
            this.doUpdate()
        }
    }

    /**
     * When the container has a child named "snow_mc" or "snow", that child shows for snowAlways or
     * any winter day, whatever snowInWinter is, and gets the "snow" transform while the body gets
     * the default one. Otherwise the whole dob is colored with material, which becomes "snow"
     * under snowAlways or under snowInWinter in winter.
     */
    protected open fun doUpdate() {
        val context = this.context

        val material_ = this.material
        var material = material_

        val isWinter = context.getDay().seasonId == "winter"
        if (snowAlways || (snowInWinter && isWinter)) {
            material = "snow"
        }

        val container = this.container

        var snowMc: DisplayObject? = container.getChildByNameOrNull("snow_mc")
        if (snowMc == null) {
            snowMc = container.getChildByNameOrNull("snow")
        }
        if (snowMc != null) {
            // The fallback child "body" is cast to non-null, so a container with neither body name
            // throws here.
            var bodyMc: DisplayObject? = container.getChildByNameOrNull("body_mc")
            if (bodyMc == null) {
                bodyMc = container.getChildByNameOrNull("body") as DisplayObject
            }

            snowMc!!.setVisible(snowAlways || isWinter)
            if (snowAlways || isWinter) {
                this.setDistanceColorTransform(snowMc, this.distance, "snow")
                this.setDistanceColorTransform(bodyMc, this.distance)
                return
            }

            this.setDistanceColorTransform(bodyMc, this.distance)
            return
        }

        val mc = this.dob ?: error("Required value was null.")
        val cf = mc.requestColorTransform()
        this.context.findColorTransform(cf, this.distance, material)
        mc.applyColorTransform()
    }
}
