/*
 * Dresses a woman figure on a skeletal armature. randomise rolls hair, hat, garments, gloves, bag,
 * shoes and umbrella colours, weighting most of them by the weather's feels-like temperature, and
 * stores the results in private fields. buildArmature builds the base armature through the
 * superclass, then attaches matching parts to the head, body, hand and leg bones. Hand layout
 * follows primaryHandBehavior, which randomise derives from the bag when it is still -1, and
 * getPrimaryHandName maps that behaviour to the same bone names that addHands shows or hides.
 * Outfit choices reach only armatures built after randomise has run, and the fields keep their
 * values between calls.
 */
package yo.lib.gl.town.man

import random.MathUtil
import random.WeightedPicker
import core.WeightedValue
import math.FloatUtils
import math.IntMath
import rand.Random2
import dragonBones.Armature
import dragonBones.ArmatureFactory
import dragonBones.Bone
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.DisplayObjectContainer

open class WomanBody(private val woman: Woman, armatureFactory: ArmatureFactory) : ManBody(woman, armatureFactory) {
    /**
     * Value 0 means no bag; a hand bag and a big bag each come up with weight 0.1 against 0.8 for
     * none.
     */
    var bagRandomiser = WeightedPicker(
        arrayOf(
            WeightedValue(
                weight = 0.8f, value = 0
            ),
            WeightedValue(weight = 0.1f, value = HAND_BAG),
            WeightedValue(weight = 0.1f, value = BIG_BAG)
        )
    )

    init {
        sitFrontPostureCount = 9
    }

    /**
     * Key into HAIR_INDEX_TO_ID, chosen by randomise.
     */
    private var hairIndex = 0
    /**
     * 0 means no skirt, otherwise SKIRT or MINI_SKIRT.
     */
    private var skirt = 0
    private var coat = false
    private var sleeves = false
    private var jacket = false
    private var blouse = false
    private var collar = false
    private var scarf = false
    private var gloves = false
    /**
     * Read by the shoe colour roll even when gloves is false, so it can hold this default or a
     * colour from an earlier randomise call.
     */
    private var glovesColor = 0xffffff
    private var bag = 0
    private var strap = false
    private var skirtColor = 0x303030
    private var blouseColor = 0xffffff
    private var jacketColor = 0xffffff
    private var strapColor = 0xffffff
    private var bagColor = 0xffffff
    /**
     * Weight arrays for MathUtil.weightedIndex, indexed by the companion constants; index 0 of the
     * skirt and neck arrays means none.
     */
    private val pHair = FloatArray(HAIR_COUNT)
    private val pSkirt = FloatArray(SKIRT_COUNT)
    private val pShoe = FloatArray(SHOE_COUNT)
    private val pNeckGarments = FloatArray(NECK_GARMENT_COUNT)
    private var shoeIndex = SHOE

    /**
     * Each garment is attached only when its flag or index is set; buttons appear with either a
     * coat or a jacket.
     */
    private fun addBody(armature: Armature) {
        val dob = armature.findBone("CoatBody")
        if (collar) {
            dob.addWithLight("collar", coatColor)
        }
        if (scarf) {
            dob.addWithLight("scarf", coatColor)
        }
        if (jacket) dob.addWithLight("jacket", jacketColor)
        if (coat) dob.addWithLight("coat", coatColor)
        if (blouse) dob.addWithLight("blouse", blouseColor)
        if (skirt == SKIRT) {
            dob.addWithLight("skirt", skirtColor)
        }
        if (skirt == MINI_SKIRT) {
            dob.addWithLight("miniSkirt", skirtColor)
        }
        if (strap) {
            dob.addWithLight("strap", strapColor)
        }
        if (coat || jacket) {
            dob.addDobOrNull("buttons")
        }
    }

    /**
     * Plain glasses and sunglasses exclude each other; any other glasses value adds neither.
     */
    private fun addFace(dob: Bone) {
        dob.addWithLight("face", skinTone)
        dob.addWithLight("skin", skinTone)
        dob.addWithColor("brow", hairColor)
        if (glasses == ManBody.GLASSES) {
            dob.addDobOrNull("glasses")
        } else if (glasses == ManBody.SUN_GLASSES) {
            dob.addDobOrNull("sunglasses")
        }
        if (medMask) {
            dob.addDobOrNull("medMask")
        }
    }

    private fun addHair(dob: Bone) {
        // An index with no entry in the map leaves the head without hair.
        val name = HAIR_INDEX_TO_ID[hairIndex] ?: return
        val dob2 = dob.addDob(name)
        dob2.setColor(hairColor)
    }

    /**
     * Handles three rigs: a single Hand bone, a split Shoulder and Forearm pair, or neither, in
     * which case nothing is added. The sleeve colour is the jacket colour when a jacket is worn,
     * else the coat colour. Skin is drawn unless both sleeves and gloves cover the arm, e.g.
     * gloves without sleeves adds both glove and skin.
     */
    private fun addHand(a: Armature, side: String) {
        var color = coatColor
        if (jacket) color = jacketColor
        var hand: Bone? = a.findBoneOrNull("Hand$side")
        var forearm: Bone? = null
        var shoulder: Bone? = null
        if (hand != null) {
            // The primary hand is hidden when it is not swinging, and the right hand is hidden
            // while pushing a baby carriage, so that another bone can hold the pose.
            if ((primaryHandBehavior != ManBody.HAND_MOTION && primaryHandSide == side)
                || (primaryHandBehavior == HAND_BABY_CARRIAGE && side == "Right")
            ) {
                hand.isVisible = false
                return
            }
            // The bag goes on every Hand bone that survives the check above.
            if (bag == HAND_BAG) hand.addWithLight("handBag", bagColor)
            if (bag == BIG_BAG) hand.addWithLight("bigBag", bagColor)
        } else {
            shoulder = a.findBoneOrNull("Shoulder$side")
            if (shoulder != null) {
                forearm = a.findBoneOrNull("Forearm$side")
                hand = shoulder
            }
        }
        if (hand == null) return
        if (shoulder != null) {
            if (sleeves) shoulder.addWithLight("sleeve", color)
            else shoulder.addWithLight("skin", skinTone)
            // A rig with a Shoulder bone must also have the Forearm bone; otherwise checkNotNull
            // throws IllegalStateException.
            hand = checkNotNull(forearm)
            if (sleeves) hand.addWithLight("sleeve", color)
            if (gloves) hand.addWithLight("glove", glovesColor)
            if (!(gloves && sleeves)) hand.addWithLight("skin", skinTone)
        } else {
            // When the hand bone carries a shoulder child, separate shoulder and forearm
            // containers are added so each gets its own sleeve, glove and skin layers.
            val shoulderDob = hand.getFbChildByName("shoulder")
            if (shoulderDob != null) {
                val shoulderDob2 = hand.addShallowDob("shoulder") as DisplayObjectContainer
                val forearmDob = hand.addShallowDob("forearm") as DisplayObjectContainer
                var sleeveColor = color
                if (sleeves) hand.addWithLight(shoulderDob2, "sleeve", sleeveColor)
                else hand.addWithLight(shoulderDob2, "skin", skinTone)
                sleeveColor = color
                if (sleeves) hand.addWithLight(forearmDob, "sleeve", sleeveColor)
                if (gloves) {
                    hand.addWithLight(forearmDob, "glove", glovesColor)
                }
                if (!(sleeves && gloves)) {
                    hand.addWithLight(forearmDob, "skin", skinTone)
                }
            } else {
                if (sleeves) hand.addWithLight("sleeve", color)
                if (gloves) {
                    hand.addWithLight("glove", glovesColor)
                }
                if (!(gloves && sleeves)) {
                    hand.addWithLight("skin", skinTone)
                }
            }
        }
    }

    /**
     * HandDown and HandBabyCarriage are shown only for their matching behaviour. Left, Right and
     * Umbrella are always tried, and addHand skips sides whose bones are missing.
     */
    private fun addHands(armature: Armature) {
        var hand = armature.findBoneOrNull("HandDown")
        if (hand != null) {
            hand.isVisible = primaryHandBehavior == HAND_DOWN
            if (hand.isVisible) addHand(armature, "Down")
        }
        hand = armature.findBoneOrNull("HandBabyCarriage")
        if (hand != null) {
            hand.isVisible = primaryHandBehavior == HAND_BABY_CARRIAGE
            if (hand.isVisible) addHand(armature, "BabyCarriage")
        }
        addHand(armature, "Left")
        addHand(armature, "Right")
        addHand(armature, "Umbrella")
    }

    /**
     * hatIndex 0 means no hat; hatBack is optional in the rig.
     */
    private fun addHat(dob: Bone) {
        if (hatIndex == HAT) {
            dob.addDob("hat").setColor(hatColor)
            val d = dob.addDobOrNull("hatBack")
            if (d != null) {
                d.setColor(hatColor)
            }
        } else if (hatIndex == CAP) {
            dob.addDob("cap").setColor(hatColor)
        } else if (hatIndex == BERET) {
            dob.addDob("beret").setColor(hatColor)
        }
    }

    private fun addHead(armature: Armature) {
        val dob = armature.findBone("Head")
        addFace(dob)
        addHair(dob)
        addHat(dob)
        // The helmet is added after the hat, on the same head bone.
        if (hasHelmet) {
            addHelmet(dob)
        }
    }

    private fun addLeg(armature: Armature, side: String) {
        val dob = armature.findBone("Leg$side")
        dob.addWithLight("skin", skinTone)
        // shoeIndex picks either boots or shoes, never both.
        if (shoeIndex == BOOT) {
            dob.addWithLight("boot", shoeColor)
        }
        if (shoeIndex == SHOE) {
            dob.addWithLight("shoe", shoeColor)
        }
    }

    private fun addLegs(armature: Armature) {
        addThigh(armature, "Left")
        addThigh(armature, "Right")
        addLeg(armature, "Left")
        addLeg(armature, "Right")
    }

    private fun addThigh(armature: Armature, side: String) {
        val dob = armature.findBone("Thigh$side")
        dob.addWithLight("skin", skinTone)
    }

    private fun randomiseHat() {
        // The chance of going bare-headed rises with warmth. Below 15 it spans 0 at -2 to 0.2 at
        // 10; from 15 it spans 0.2 at 15 to 0.8 at 25.
        val temp = woman.weather.feelsLikeTemperature.safeValue
        var chance = if (temp < 15f) FloatUtils.map(
            value = temp,
            a0 = -2f,
            a1 = 10f,
            b0 = 0f,
            b1 = 0.2f
        ) else FloatUtils.map(
            value = temp,
            a0 = 15f,
            a1 = 25f,
            b0 = 0.2f,
            b1 = 0.8f
        )
        // Otherwise nextDouble times 3 truncates to 0..2, and adding 1 gives HAT, CAP or BERET.
        hatIndex = if (Random2.Default.nextDouble() < chance) 0 else (Random2.Default.nextDouble() * (HAT_COUNT - 1)).toInt() + 1
        // A colour already assigned, i.e. anything other than -1, is kept.
        if (hatColor == -1) hatColor = MathUtil.randomInt(WomanColor.DRESS)
    }

    override fun buildArmature(name: String): Armature {
        val armature = super.buildArmature(name)
        addHead(armature)
        addBody(armature)
        addHands(armature)
        addLegs(armature)
        return armature
    }

    override fun getPrimaryHandName(armature: Armature): String {
        return if (primaryHandBehavior == ManBody.HAND_DOWN) {
            "HandDown"
        } else {
            if (primaryHandBehavior == HAND_BABY_CARRIAGE) "HandBabyCarriage" else "Hand${getPrimaryHandSide(armature)}"
        }
    }

    override fun randomise() {
        super.randomise()
        val rnd = Random2.Default
        val temp = woman.weather.feelsLikeTemperature.safeValue
        randomiseHat()
        hairColor = MathUtil.randomInt(ManColor.HAIR)
        // This skin tone forces black hair.
        if (skinTone == 0x555555) {
            hairColor = 0
        }
        // SHORT shares index 0, so this slot is overwritten next and all five styles end up with
        // weight 0.5.
        pHair[0] = 0f
        pHair[LONG] = 0.5f
        pHair[SHORT] = 0.5f
        pHair[HAIR1] = 0.5f
        pHair[HAIR2] = 0.5f
        pHair[HAIR3] = 0.5f
        hairIndex = MathUtil.weightedIndex(pHair)
        randomiseGlasses()
        randomiseMedMask()
        // Coat chance is 1 at 0 and falls to 0 at 20. From 20 upward, 0.3 is added, so at exactly
        // 20 the chance is 0.3.
        var c = 0f
        c += FloatUtils.map(
            value = temp,
            a0 = 0f,
            a1 = 20f,
            b0 = 1f,
            b1 = 0f
        )
        c += if (temp < 20) 0f else 0.3f
        coat = rnd.nextDouble() < c
        coatColor = MathUtil.randomInt(WomanColor.DRESS)
        // Below 20, a woman without a coat always gets a jacket, so she wears at least one of the
        // two.
        jacket = (rnd.nextDouble() < 0.5f) || (!coat && temp < 20)
        jacketColor = MathUtil.randomInt(WomanColor.DRESS)
        strap = coat && !jacket && rnd.nextDouble() < 0.5f
        if (strap) {
            // tempHsl is a shared scratch object, reused below for the shoe and umbrella colours;
            // the strap is the coat colour at 85% lightness.
            ColorUtil.rgbToHsl(coatColor, tempHsl)
            tempHsl.lightness = tempHsl.lightness * 0.85f
            strapColor = ColorUtil.hslToRgb(tempHsl)
        }
        blouse = false
        // A blouse appears only when neither coat nor jacket is worn, which the jacket rule limits
        // to 20 and above.
        if (!coat && !jacket) {
            blouse = true
            blouseColor = MathUtil.randomInt(WomanColor.DRESS)
        }
        skirt = 0
        // A coat covers the legs' garment, so skirt stays 0. Without one, index 0 has weight 0 and
        // the pick is a skirt or a mini skirt in a 0.8 to 0.2 ratio.
        if (!coat) {
            pSkirt[0] = 0f
            pSkirt[SKIRT] = 0.8f
            pSkirt[MINI_SKIRT] = 0.2f
            skirt = MathUtil.weightedIndex(pSkirt)
            skirtColor = MathUtil.randomInt(WomanColor.SKIRT)
        }
        c = FloatUtils.map(
            value = temp,
            a0 = 15f,
            a1 = 25f,
            b0 = 1f,
            b1 = 0.2f
        )
        // Sleeves need a coat or jacket; the chance drops from 1 at 15 to 0.2 at 25.
        sleeves = (coat || jacket) && rnd.nextDouble() < c
        pNeckGarments[COLLAR] = FloatUtils.map(
            value = temp,
            a0 = 0f,
            a1 = 10f,
            b0 = 1f,
            b1 = 0f
        )
        // A collar is allowed only with sleeves.
        if (!sleeves) {
            pNeckGarments[COLLAR] = 0f
        }
        pNeckGarments[SCARF] = FloatUtils.map(
            value = temp,
            a0 = -10f,
            a1 = 10f,
            b0 = 1f,
            b1 = 0f
        )
        // index 0 stands for no neck garment
        pNeckGarments[0] = FloatUtils.map(
            value = temp,
            a0 = -10f,
            a1 = 10f,
            b0 = 0f,
            b1 = 1f
        )
        // At 10 the collar and scarf weights are both 0 and the none weight is 1, so no neck
        // garment is picked.
        val i = MathUtil.weightedIndex(pNeckGarments)
        collar = i == COLLAR
        scarf = i == SCARF
        // Glove chance goes from 1 at -5 to 0.2 at 15.
        c = FloatUtils.map(
            value = temp,
            a0 = -5f,
            a1 = 15f,
            b0 = 1f,
            b1 = 0.2f
        )
        gloves = rnd.nextDouble() < c
        if (gloves) {
            val n = rnd.nextDouble()
            // Ranges give 20% dark grey, 30% hat colour, 20% coat colour and 30% jacket colour.
            glovesColor = when {
                n < 0.2 -> 0x222222
                n < 0.5 -> hatColor
                n < 0.7 -> coatColor
                else -> jacketColor
            }
        }
        // next() yields the picked value as a boxed type, hence the cast.
        bag = bagRandomiser.next() as Int
        // -1 marks an unset behaviour. A big bag always makes the bag hand hang down; a hand bag
        // does so in 20% of cases, otherwise the hand swings.
        if (primaryHandBehavior == -1) {
            primaryHandBehavior = ManBody.HAND_MOTION
            if (bag == BIG_BAG || (bag != 0 && rnd.nextDouble() < 0.2)) {
                primaryHandBehavior = ManBody.HAND_DOWN
            }
        }
        // At 5 the shoe weight is 0.01 against 1 for boots; at 15 the shoe weight reaches 1 while
        // boots fall toward 0.1 at 20.
        pShoe[SHOE] = FloatUtils.map(
            value = temp,
            a0 = 5f,
            a1 = 15f,
            b0 = 0.01f,
            b1 = 1f
        )
        pShoe[BOOT] = FloatUtils.map(
            value = temp,
            a0 = 5f,
            a1 = 20f,
            b0 = 1f,
            b1 = 0.1f
        )
        shoeIndex = MathUtil.weightedIndex(pShoe)
        if (shoeIndex == BOOT) shoeColor = MathUtil.randomInt(WomanColor.BOOT)
        else {
            // 10% black, then 30% each for hat, glove and coat colour, all then capped at
            // lightness 0.4 and saturation 0.5, which keeps shoes dark and muted.
            val n = rnd.nextDouble()
            val d = when {
                n < 0.1 -> 0
                n < 0.4 -> hatColor
                n < 0.7 -> glovesColor
                else -> coatColor
            }
            shoeColor = d
            val hsl = ColorUtil.rgbToHsl(shoeColor, tempHsl)
            hsl.lightness = IntMath.min(hsl.lightness, 0.4f)
            hsl.saturation = IntMath.min(hsl.saturation, 0.5f)
            shoeColor = ColorUtil.hslToRgb(hsl)
        }
        if (bag != 0) {
            // A bag matches either the hat or the shoes with equal chance.
            bagColor = if (rnd.nextDouble() < 0.5f) hatColor else shoeColor
        }
        umbrellaBackground = MathUtil.randomInt(WomanColor.UMBRELLA)
        // The foreground is the background raised to at least 0.9 lightness with saturation capped
        // at 0.25, giving a pale tint of it.
        val hsl = ColorUtil.rgbToHsl(umbrellaBackground, tempHsl)
        hsl.lightness = IntMath.max(hsl.lightness, 0.9f)
        hsl.saturation = IntMath.min(hsl.saturation, 0.25f)
        umbrellaForeground = ColorUtil.hslToRgb(hsl)
        umbrellaStyle = "plain"
    }

    /**
     * For hats, shoes, skirts and neck garments, index 0 means none or, for shoes, boots; the
     * COUNT values size the weight arrays.
     */
    companion object {
        private const val SHORT = 0
        private const val LONG = 1
        private const val HAIR1 = 2
        private const val HAIR2 = 3
        private const val HAIR3 = 4
        private const val HAIR_COUNT = 5
        private val HAIR_INDEX_TO_ID = hashMapOf(
            SHORT to "hairShort",
            LONG to "hairLong",
            HAIR1 to "hair1",
            HAIR2 to "hair2",
            HAIR3 to "hair3"
        )

        private const val HAT = 1
        private const val CAP = 2
        private const val BERET = 3
        private const val HAT_COUNT = 4

        private const val BOOT = 0
        private const val SHOE = 1
        private const val SHOE_COUNT = 2

        private const val COLLAR = 1
        private const val SCARF = 2
        private const val NECK_GARMENT_COUNT = 3

        private const val SKIRT = 1
        private const val MINI_SKIRT = 2
        private const val SKIRT_COUNT = 3

        /**
         * Bag values match those stored by bagRandomiser, with 0 meaning no bag.
         */
        val HAND_BAG = 1
        val BIG_BAG = 2
        private const val BAG_COUNT = 3

        /**
         * Compared against primaryHandBehavior alongside the ManBody hand constants.
         */
        const val HAND_BABY_CARRIAGE = 2
        const val SIT_FRONT_POSTURE_COUNT = 9
    }
}
