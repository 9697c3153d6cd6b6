/*
 * Swaps a tree's body for a SceneItem particle on notable date 1 outside winter, and tints body,
 * pot and snow for the light at distance 225. doAttach looks up the named children, then runs
 * updateSnow and updateLight. Later context changes rerun one or both of these, depending on the
 * day and light flags. snowShown records whether the particle is in the container, so showSnow and
 * hideSnow run only when that state flips, and doDetach removes the particle.
 */
package elrolin

import kotlin.math.PI
import landscape2.ChangeFlags
import rs.lib.mp.color.ColorTransform
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import decor.SceneItem
import yo.lib.mp.gl.landscape.core.LandscapePart

class SnowTree(name: String) : LandscapePart(name) {
    private var snow: DisplayObject? = null
    private lateinit var body: DisplayObject
    private var pot: DisplayObject? = null
    private val colorTransform: FloatArray = ColorTransform.create()
    private var enabled = false
    private var snowShown = false
    private var snowParticle: SceneItem? = null

    /**
     * Places the particle at x 0 and y -18 times vectorScale, and hides the body while the
     * particle is shown.
     */
    private fun showSnow() {
        val density = vectorScale
        val particle = SceneItem(view)
        // The scale is 0.45 varied at random by up to 10% either way, so it falls between 0.405
        // and 0.495.
        particle.scale = ((1.0 + (Math.random() - 0.5) * 0.1 * 2) * 0.44999999999999996).toFloat()
        particle.worldX = 0.0f
        particle.worldY = -18 * density
        // A random tilt of up to 10 degrees either way, converted to radians.
        particle.rotation = ((Math.random() - 0.5) * 10 * 2 * PI / 180).toFloat()
        particle.distance = 225f
        container.addChild(particle)
        snowParticle = particle
        body.visible = false
    }

    private fun hideSnow() {
        // Reached only while snowShown is true, so the particle set by showSnow must still be
        // here.
        val particle = checkNotNull(snowParticle)
        container.removeChild(particle)
        particle.dispose()
        snowParticle = null
        body.visible = true
    }

    private fun updateSnow() {
        val context = this.context
        val seasonId = context.getDay().seasonId
        // Shown only for enabled trees with a pot, on notable date 1, outside winter
        var mustShow = enabled && pot != null && context.getDay().isNotableDate(1) && seasonId != "winter"
        // Acting only on a change keeps at most one particle and keeps hideSnow from running
        // without one.
        if (snowShown == mustShow) return
        snowShown = mustShow
        if (mustShow) {
            showSnow()
            return
        }
        hideSnow()
    }

    private fun updateLight() {
        // The transform is found for distance 225, the same distance given to the particle.
        context.findColorTransform(colorTransform, 225f)
        body.colorTransform = colorTransform
        pot?.colorTransform = colorTransform
        snow?.let { setDistanceColorTransform(it, 225f, "snow") }
    }

    override fun doAttach() {
        body = dob as DisplayObject
        if (dob is DisplayObjectContainer) {
            snow = container.getChildByNameOrNull("snow")
            if (snow != null) {
                body = container.getChildByName("body")
            }

            if (container.getChildren().size != 0) {
                body = container.getChildByName("body")
                pot = container.getChildByNameOrNull("pot")
            }
        }
        updateSnow()
        updateLight()
    }

    override fun doDetach() {
        // Clearing the flag lets the next attach add the particle again if it is still needed.
        if (snowShown) {
            hideSnow()
        }
        snowShown = false
    }

    override fun doLandscapeContextChange(delta: ChangeFlags) {
        if (delta.allChanged || delta.dayChanged) {
            updateSnow()
        }
        if (delta.allChanged || delta.lightChanged) {
            updateLight()
        }
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }
}
