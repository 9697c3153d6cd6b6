/*
 * Draws a Mustang car in sport or coupe form, as chosen by style, which defaults to COUPE. When
 * the car is added to the stage, it looks up the two body layers, caches them and shows the one
 * matching style. Lighting then tints both layers with color1. doStageAddedBeforeLight must run
 * before doUpdateLight, because the layers are lateinit.
 */
package yo.lib.gl.town.car

import random.MathUtil
import rs.lib.mp.color.ColorTransform
import rs.lib.mp.pixi.DisplayObject
import yo.lib.gl.town.street.StreetLife

class Mustang(streetLife: StreetLife) : Car(streetLife, "MustangSymbol") {
    companion object {
        const val SPORT = 0
        const val COUPE = 1
    }

    private lateinit var sportDob: DisplayObject
    private lateinit var coupeDob: DisplayObject
    @JvmField
    var style = 1

    init {
        setVectorIdentityWidth(167.0f)
        addHeadlight(81.0f, -25.0f)
        wheelRadius = 13.0f
        color1 = MathUtil.randomInt(CarColor.MUSTANG)

        tapSoundNames = arrayOf("sport_revv-01", "sport_revv-02")
        honkSoundNames = arrayOf("honk-chrysler")
    }

    override fun doStageAddedBeforeLight() {
        sportDob = getContainer().getChildByName("sport")
        coupeDob = getContainer().getChildByName("coupe")
        sportDob.setVisible(style == SPORT)
        coupeDob.setVisible(style == COUPE)
    }

    /**
     * Both layers get the same color1 tint whether they are visible or not, and
     * applyColorTransform is called on each one after assignment.
     */
    override fun doUpdateLight() {
        super.doUpdateLight()
        ColorTransform.setColor(layerTint, color1)
        ColorTransform.multiply(layerTint, light)
        sportDob.colorTransform = layerTint
        sportDob.applyColorTransform()
        coupeDob.colorTransform = layerTint
        coupeDob.applyColorTransform()
    }

}
