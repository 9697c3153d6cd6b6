/*
 * Draws a Morris Minor car in one of three body variants chosen by style, with a colour drawn from
 * the CarColor.POBEDA palette. Before lighting, the car hides every variant layer and then shows
 * only the layers that belong to style. OPEN and LORRY each show one layer, and any other value
 * falls through to the closed layers. The lighting step tints the lorry layer with color1, but
 * only while that layer is visible.
 */
package yo.lib.gl.town.car

import random.MathUtil
import rs.lib.mp.color.ColorTransform
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.gl.town.street.StreetLife

class MorrisMinor(streetLife: StreetLife) : Car(streetLife, "MorrisMinorSymbol") {

    companion object {
        const val CLOSED = 0
        const val OPEN = 1
        const val LORRY = 2
    }

    @JvmField
    var style = 0

    init {
        setVectorIdentityWidth(155f)
        addHeadlight(71.0f, -29.0f)
        color1 = MathUtil.randomInt(CarColor.POBEDA)

        honkSoundNames = arrayOf("honk-chrysler")
    }

    /**
     * Every variant layer is hidden first, so switching style and adding the car to the stage
     * again leaves only one variant showing; getChildByName expects all of these children to
     * exist.
     */
    override fun doStageAddedBeforeLight() {
        val colorLayer = getContainer().getChildByName("colorLayer") as DisplayObjectContainer
        colorLayer.getChildByName("open").setVisible(false)
        colorLayer.getChildByName("closed").setVisible(false)
        val back = getContainer().getChildByName("back") as DisplayObjectContainer
        back.getChildByName("closed").setVisible(false)
        getContainer().getChildByName("colorLorry").setVisible(false)

        if (style == OPEN) {
            val colorLayer = getContainer().getChildByName("colorLayer") as DisplayObjectContainer
            colorLayer.getChildByName("open").setVisible(true)
            return
        }

        if (style == LORRY) {
            getContainer().getChildByName("colorLorry").setVisible(true)
            return
        }

        // CLOSED, or any value other than OPEN and LORRY, shows both the front and back closed
        // layers.
        val colorLayer2 = getContainer().getChildByName("colorLayer") as DisplayObjectContainer
        val back2 = colorLayer2.getChildByName("closed")
        back2.setVisible(true)
        val back3 = getContainer().getChildByName("back") as DisplayObjectContainer
        back3.getChildByName("closed").setVisible(true)
    }

    override fun doUpdateLight() {
        super.doUpdateLight()
        // Skips the tint while the layer is hidden, which happens whenever style is not LORRY.
        getContainer().getChildByNameOrNull("colorLorry")?.let {
            if (it.isVisible()){
                ColorTransform.setColor(layerTint, color1)
                ColorTransform.multiply(layerTint, light)
                it.colorTransform = layerTint
            }
        }
    }
}
