/*
 * Builds one lantern of a Lanterns group: on attach it wraps the "leftLamp" and "rightLamp" child
 * containers in LanternLamp objects and tints the "body" sprite. Color transforms for distance 225
 * are recomputed on full, light or weather context changes and pushed to both lamps. Wind changes
 * arrive through the parent Lanterns and reach the lamp sticks as a negated force.
 */
package yo.lib.gl.town.lantern

import landscape2.ChangeFlags as LandscapeContextDelta
import rs.lib.mp.color.ColorTransform
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Sprite
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel.Egg

class Lantern(distance: Float, path: String) : LandscapePart(path) {
    private lateinit var body: Sprite
    /**
     * Copied to the right lamp only once, in doAttach, so it must be set before attach to have any
     * effect.
     */
    @JvmField
    var egg: Egg? = null
    private lateinit var leftLamp: LanternLamp
    private lateinit var rightLamp: LanternLamp
    private val colorTransform = ColorTransform.create()
    private val airColorTransform = ColorTransform.create()

    init {
        this.distance = distance
    }

    private fun update() {
        val container = container.getChildByNameOrNull("body") as DisplayObject
        context.findColorTransform(colorTransform, 225f)
        context.findColorTransform(airColorTransform, 225f, "light")
        container.colorTransform = colorTransform
        leftLamp.update(colorTransform, airColorTransform)
        rightLamp.update(colorTransform, airColorTransform)
    }

    private fun updateSticksForce() {
        // Reads the force cached by the parent and negates it, so both sticks get the same push.
        val n = -(this.parent as Lanterns).getLanternWindForce()
        leftLamp.stick.setForce(n)
        rightLamp.stick.setForce(n)
    }

    override fun doAttach() {
        val container = container
        container.setInteractive(false)
        // Gives the two ground spots opposite offsets; with vectorScale 2 they sit at -60 and +60.
        val groundSpotShift = 30f * vectorScale
        val lcontainer = container.getChildByName("leftLamp") as DisplayObjectContainer
        val rcontainer = container.getChildByName("rightLamp") as DisplayObjectContainer
        leftLamp = LanternLamp(this, lcontainer, -groundSpotShift)
        rightLamp = LanternLamp(this, rcontainer, groundSpotShift)
        val bodySprite = container.getChildByName("body") as Sprite
        body = bodySprite
        bodySprite.setInteractive(false)
        rightLamp.egg = this.egg

        // These run last because both touch the lateinit lamps, which exist only after the lines
        // above.
        updateSticksForce()
        update()
    }

    override fun doDetach() {
        leftLamp.dispose()
        rightLamp.dispose()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.allChanged || delta.lightChanged || delta.weatherChanged) {
            update()
        }
    }

    fun getHost(): Lanterns {
        return this.parent as Lanterns
    }

    fun onWindSpeedChange() {
        updateSticksForce()
    }
}
