/*
 * Sets up a diesel locomotive: it supplies the horn and engine sound settings used by Locomotive
 * and places the engineer and headlight inside its container. Lighting is recomputed in
 * doUpdateLight() from the locomotive's depth. The body gets the depth-based light transform, and
 * the glass gets a sky-dependent tint combined with airCt. The headlight is shown and coloured
 * only while the sky is dark.
 */
package yo.lib.gl.town.train

import rs.lib.mp.color.ColorTransform
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rect2
import landscape2.LandscapeContext

import yo.lib.gl.town.man.Man
import yo.lib.mp.gl.landscape.core.LandscapeView

class DieselLocomotive(train: Train, landscapeView: LandscapeView, private val locoContainer: DisplayObjectContainer, engineer: Man,
                       private val headlight: DisplayObject): Locomotive(train, landscapeView, locoContainer) {
    override val hornSoundPath = "train/diesel_horn"
    override val hornVolume = 2f
    override val engineSoundPath = "train/diesel_engine_loop.ogg"
    override val maxEngineVolume = 0.2f

    private val body = locoContainer.getChildByNameOrNull("body") as DisplayObjectContainer
    private val glass = locoContainer.getChildByNameOrNull("glass") as DisplayObjectContainer
    private val color1 = body.getChildByNameOrNull("color1") as DisplayObjectContainer
    private val color2 = body.getChildByNameOrNull("color2") as DisplayObjectContainer
    private val top = body.getChildByNameOrNull("top") as DisplayObjectContainer

    private val lightCt = ColorTransform.create()
    val airCt = ColorTransform.create()
    val glassTint = ColorTransform.create()

    init {
        attachX = 456.7f * landscapeView.vectorScale
        top.setColorLight(0x888888)
        color1.setColorLight(0x95392C)
        color2.setAlpha(0.5f)

        engineer.autodispose = true
        // Index 0 puts the engineer first in the child list, behind the body and glass; the
        // headlight is appended last, so it is drawn above everything.
        locoContainer.addChildAt(engineer, 0)
        engineer.x = 45 * landscapeView.vectorScale
        engineer.y = -64 * landscapeView.vectorScale

        headlight.x = 17 * landscapeView.vectorScale
        headlight.y = -47 * landscapeView.vectorScale
        headlight.name = "head_light"
        // A zero-size hit rectangle is set on the headlight.
        headlight.hitRect = Rect2(0f, 0f, 0f, 0f)
        locoContainer.addChild(headlight)
    }

    override fun doUpdateLight() {
        // Returns early when off stage, so lighting is only computed for a displayed locomotive.
        if(stage == null) return
        val k = worldZ / landscapeView.projector.focalLength
        context.findColorTransform(lightCt, k)
        body.setColorTransform(lightCt)

        val f = glass.requestColorTransform()
        var v = this.glassTint
        if(context.skyColors.isDark()) {
            // The glass tint is stronger here than on carriages: 0.5 at night and 0.8 by day.
            ColorTransform.tint(v, 0x8C7F41, 0.5f)
            ColorTransform.concat(v, airCt, f)
        } else {
            ColorTransform.tint(v, 0x73898C, 0.8f)
            ColorTransform.concat(v, airCt, f)
        }
        glass.applyColorTransform()

        headlight.setVisible(context.skyColors.isDark())
        if(headlight.isVisible()) {
            val rHeadLight = headlight.requestColorTransform()
            // Uses the same depth ratio k as the body, but with the "light" variant.
            context.findColorTransform(rHeadLight, k, "light")
            headlight.applyColorTransform();
        }
    }
}
