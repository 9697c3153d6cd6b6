/*
 * Builds a bus whose two paint colors are chosen once in init. When hippie is set before it
 * reaches the stage, doStageAddedBeforeLight places a randomly chosen, colored and rotated
 * decoration sprite on each of up to five fixed plates. The decorations are kept in a list so that
 * doUpdateLight can give them the same light tint as the body, and hippie also switches taps to
 * their own sound set.
 */
package yo.lib.gl.town.car

import random.MathUtil
import util.TextBreaker
import rand.Random2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.gl.town.street.StreetLife

class Hippobus(streetLife: StreetLife) : Car(streetLife, "HippobusSymbol") {
    @JvmField
    var hippie: Boolean = false
    private var decorations: ArrayList<DisplayObject>? = null
    init {
        setVectorIdentityWidth(183f)
        addHeadlight(87f, -33f)
        // 80% of buses take BIEGE as color1 with a random color2 from BODY_ONLY_COLORS; the rest
        // use one DOUBLE_COLORS entry for both.
        if (Random2.nextDouble() < 0.8) {
            val c1 = BIEGE
            color1 = c1
            color2 = MathUtil.randomInt(BODY_ONLY_COLORS)
        } else {
            color1 = MathUtil.randomInt(DOUBLE_COLORS)
            color2 = color1
        }
        honkSoundNames = CarSound.CUTE
    }

    override fun doStageAddedBeforeLight() {
        if (!hippie) return
        // Plate offsets are multiplied by s, while each plate's scale is applied as is.
        val s = landscapeVectorScale * 0.85f
        decorations = ArrayList<DisplayObject>()
        val length = DECORATION_PLATES.size
        for (i in 0 until length) {
            // The fifth plate is left empty 20% of the time, so a bus gets four or five
            // decorations.
            if (i == 4 && Random2.nextDouble() < 0.2) continue
            val dp = DECORATION_PLATES[i]
            // Weights 1, 0.1 and 0.1 make the flower symbol by far the most frequent choice.
            val which = MathUtil.weightedIndex(DECORATION_PROBABILITIES)
            val symbol = DECORATION_SYMBOLS[which]
            val did = streetLife.actorsSpriteTree.requireDisplayObject(symbol)
            did.x = dp.x * s
            did.y = dp.y * s
            did.scaleX = dp.scale
            did.scaleY = dp.scale
            when (which) {
                // Both non-flower symbols tilt by up to plus or minus 1.0471976 radians, that is
                // 60 degrees, and keep their drawn colors.
                PACIFIC_INDEX -> did.rotation = MathUtil.randomBetween(-1.0471976f, 1.0471976f)
                HEART_INDEX -> did.rotation = MathUtil.randomBetween(-1.0471976f, 1.0471976f)
                else -> {
                    val dc = HIPPIE_FLOWER_COLORS
                    // Flowers need children color1 to color3: the first color comes from the
                    // primary list, the second from the wider list, and the third is white or
                    // another wide-list color with even odds.
                    val sc = MathUtil.randomInt(PRIMARY_HIPPIE_FLOWER_COLORS)
                    val dc2 = MathUtil.randomInt(dc)
                    val c3 = if (Random2.nextDouble() < 0.5) MathUtil.randomInt(dc) else 0xffffff
                    val c = did as DisplayObjectContainer
                    c.getChildByName("color1").colorLight = sc
                    c.getChildByName("color2").colorLight = dc2
                    c.getChildByName("color3").colorLight = c3
                    // A random angle from 0 to 360 degrees is converted to radians.
                    did.rotation = (Random2.nextDouble() * 360 * Math.PI / 180f).toFloat()
                }
            }
            val decorations = decorations ?: error("Required value was null.")
            decorations.add(did)
            addChild(did)
        }
    }

    override fun doTapSound() {
        if (hippie) {
            startSound("hippi-" + TextBreaker.formatNumber(MathUtil.interpolateInt(1, 4)), 1f)
            return
        }
        super.doTapSound()
    }

    override fun doUpdateLight() {
        super.doUpdateLight()
        decorations?.let {for (dc in it) {
            dc.colorTransform = light
        }}
    }

    companion object {
        private val DECORATION_SYMBOLS = arrayOf("HippoFlower", "HippoPacific", "HippoHeart")
        private val DECORATION_PROBABILITIES = floatArrayOf(1f, 0.1f, 0.1f)
        private val DECORATION_PLATES = arrayOf(
                HippoDecorationPlate(-44f, -37f, 0.75f),
                HippoDecorationPlate(-12f, -35f, 1f),
                HippoDecorationPlate(19f, -34f, 0.65f),
                HippoDecorationPlate(48f, -41f, 0.65f),
                HippoDecorationPlate(72f, -31f, 0.57f))
        private const val BIEGE = 0xe4d9c8
        private val DOUBLE_COLORS = intArrayOf(0xe3d1c0, 0xd3bfa1, 0x98cce7, 0x98cdb2)
        private val BODY_ONLY_COLORS = intArrayOf(0x5ae3fc, 0x6991be, 0x98cce7, 0xfc8482, 0xe95c5c, 0x95cd69, 0xf5ce92)
        private val PRIMARY_HIPPIE_FLOWER_COLORS = intArrayOf(0xa0dbee, 0xa0dbee, 0xc0bfdf, 0xfcc825, 0xf0c3c3, 0xfce025)
        private val HIPPIE_FLOWER_COLORS = intArrayOf(0xc0bfdf, 0xfff9c6, 0xfcc825, 0xa0dbee, 0xf0c3c3, 0xffe92c, 0xceeae7, 0xffffff, 0xffffff)
        private const val HEART_INDEX = 2
        private const val PACIFIC_INDEX = 1
    }
}
