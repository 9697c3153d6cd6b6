/*
 * Ties a car sprite to three egg-hunt eggs drawn on its body. On stage add the eggs show only
 * while still unfound, a tap marks all three found and hides them, and randomise recolors each egg
 * sprite.
 */
package yo.lib.gl.town.car

import random.MathUtil
import rand.Random2
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiEvent
import yo.lib.gl.town.street.StreetLife
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel.Egg

class FordBunny(streetLife: StreetLife) : Car(streetLife, "FordBunnySymbol") {
    private val eggs: Array<Egg>
    init {
        setVectorIdentityWidth(140f)
        wheelRadius = 14.1f
        addHeadlight(61f, -35f)
        color1 = MathUtil.randomInt(CarColor.CUTE)
        tapSoundNames = arrayOf("entertainer-01", "entertainer-02", "entertainer-03")
        val r = context.eggHunt
        // Only the first of these is checked on stage add, so the three eggs are shown or hidden
        // together.
        eggs = arrayOf(r.getEgg(8), r.getEgg(9), r.getEgg(10))
    }

    private fun setEggsVisible(b: Boolean) {
        for (i in 1..3) {
            // Assumes the symbol has a "body" container with children "egg1" to "egg3"; a missing
            // or non-container child makes the cast throw.
            val egg = (container.getChildByName("body") as DisplayObjectContainer).getChildByName("egg$i") as DisplayObjectContainer
            egg.visible = b
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        setEggsVisible(!eggs[0].isFound)
    }

    override fun doTap(e: PixiEvent) {
        super.doTap(e)
        for (egg in eggs) context.eggHunt.markFound(egg)
        setEggsVisible(false)
    }

    override fun randomise() {
        super.randomise()
        for (i in 1..3) {
            var color = MathUtil.randomInt(EGG_DARK_COLORS)
            val r = Random2.Default
            // Each egg gets its own 10% chance of YELLOW, then a separate 10% chance below of
            // turning white, in which case the chosen color moves to the spots.
            if (r.nextDouble() < 0.1) {
                color = YELLOW
            }
            // Occasionally a white egg with colored spots
            var spotsColor = 15658734
            if (r.nextDouble() < 0.1) {
                spotsColor = color
                color = 0xFFFFFF
            }
            val egg = (container.getChildByName("body") as DisplayObjectContainer).getChildByName("egg$i") as DisplayObjectContainer
            egg.getChildByName("colorLayer").setColorLight(color)
            (egg.getChildByName("spots")).setColor(spotsColor)
        }
    }

    companion object {
        private val EGG_DARK_COLORS = intArrayOf(0x4e9ac6, 0x5674e3, 0x9f6ba4, 0x73b56a, 0x53984f, 0xff8468, 0xbb5752, 0xca8fb4)
        private const val YELLOW = 14664192
    }
}
