/*
 * Randomly dresses a boy figure for the current feels-like temperature, then attaches the chosen
 * pieces to his skeleton. randomise fills the private choice fields (coat, hat, hair, shoes,
 * sleeves, scarf, gloves, backpack and their colors) from temperature-driven weights and random
 * draws. buildArmature then reads those same fields to add display pieces under the Head, Body,
 * Hand and Leg bones. The fields are the only link between the two steps, so buildArmature shows
 * whatever the last randomise chose, or the field defaults if randomise has not run. The companion
 * holds the integer ids that index the weight arrays, and the color palettes the draws pick from.
 */
package yo.lib.gl.town.man

import dragonBones.Armature
import dragonBones.ArmatureFactory
import dragonBones.Bone
import dragonBones.objects.DBTransform
import math.FloatUtils
import random.MathUtil
import rand.Random2
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.color.Hsl
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * randomise here replaces the base implementation by calling only randomiseAnyone, which still
 * uses the base randomiseSkin.
 */
open class BoyBody(boy: Boy, armatureFactory: ArmatureFactory) : ManBody(boy, armatureFactory) {
    private var collar = false
    private var gloves = false
    private var pants = false
    private var shortSleeves = false
    private var sleeves = false
    private var scarf = false
    private var hoodOn = false
    private var hoodOff = false
    private var hatEdge = false
    private var coatIndex = 0
    private var shoeIndex = 0
    private val head = 1
    private val body = 1
    /**
     * Weight arrays indexed by the companion's coat, hat and shoe ids; each randomise rewrites the
     * slots it uses before MathUtil.weightedIndex turns them into an index.
     */
    private val pCoat = FloatArray(COAT_COUNT)
    private val pHat = FloatArray(HAT_COUNT)
    private val pShoe = FloatArray(SHOE_COUNT)
    private var hatEdgeColor = 16777215
    private var cupColor = 16777215
    private var scarfColor = 16777215
    private var hairIndex = 0
    private var backpackColor = 0
    private var pantsColor = 16777215
    private var glovesColor = 16777215
    /**
     * Adds torso pieces to the Body bone in a fixed order: collar, scarf, the one coat matching
     * coatIndex, pelvis, backpack. The pelvis, in pantsColor, is added for SHIRT, SHIRT_LONG and
     * JACKET_SHORT but not for JACKET_LONG.
     */
    private fun addBody(armature: Armature) {
        val body = armature.findBone("Body")
        if (this.collar) body.addWithLight("collar", this.coatColor)
        addScarf(armature)
        if (this.coatIndex == Companion.JACKET_LONG) {
            val bone = body
            bone.addWithLight("jacketLong", this.coatColor)
        }
        if (this.coatIndex == Companion.JACKET_SHORT) {
            val bone1 = body
            bone1.addWithLight("jacketShort", this.coatColor)
        }
        if (this.coatIndex == Companion.SHIRT) {
            val bone = body
            bone.addWithLight("shirt", this.coatColor)
        }
        if (this.coatIndex == Companion.SHIRT_LONG) {
            val bone = body
            bone.addWithLight("shirtLong", this.coatColor)
        }
        if (this.coatIndex == Companion.SHIRT || this.coatIndex == Companion.SHIRT_LONG || this.coatIndex == Companion.JACKET_SHORT) {
            val bone = body
            bone.addWithLight("pelvis", this.pantsColor)
        }
        if (this.backpack) {
            val bone = body
            bone.addWithLight("backpack", this.backpackColor)
        }
    }

    private fun addFace(head: Bone) {
        head.addWithLight("skin", this.skinTone)
        head.addWithLight("face", this.skinTone)
    }

    /**
     * Adds at most one hair piece; a hairIndex outside 0 to 2 adds none.
     */
    private fun addHair(head: Bone) {
        if (this.hairIndex == Companion.SHORT) {
            head.addWithColor("hairShort", this.hairColor)
        }
        if (this.hairIndex == Companion.HAIR2) {
            head.addWithColor("hair2", this.hairColor)
        }
        if (this.hairIndex == Companion.HAIR3) {
            head.addWithColor("hair3", this.hairColor)
        }
    }

    /**
     * Dresses one Hand bone: a long or short sleeve in coatColor when chosen, then the skin piece,
     * which takes glovesColor instead of skinTone when gloves is set; randomiseAnyone never sets
     * both sleeve flags.
     */
    private fun addHand(armature: Armature, side: String) {
        val hand = armature.findBone("Hand$side")
        if (this.sleeves) {
            val bone = hand
            bone.addWithLight("sleeve", this.coatColor)
        }
        if (this.shortSleeves) {
            val bone1 = hand
            bone1.addWithLight("shortSleeve", this.coatColor)
        }
        hand.addWithColor("skin", if (this.gloves) this.glovesColor else this.skinTone)
    }

    /**
     * The umbrella hand is dressed exactly like the left and right hands, so sleeves and gloves
     * match on all three.
     */
    private fun addHands(armature: Armature) {
        addHand(armature, "Left")
        addHand(armature, "Right")
        addHand(armature, "Umbrella")
    }

    /**
     * Walks HATS and HAT_NAMES in step, so the two arrays must keep the same length and order.
     * With hatIndex USHANKA (4), both the USHANKA entry in hatColor and the CUP entry in cupColor
     * are added.
     */
    private fun addHat(head: Bone) {
        var i = 0
        val n = HATS.size
        while (i < n) {
            val index = HATS[i]
            val name = HAT_NAMES[i]
            // Only the entry whose id equals hatIndex is drawn, plus the cup under an ushanka;
            // hatIndex 0 matches nothing in HATS, so no hat is added.
            if (this.hatIndex == index || (this.hatIndex == Companion.USHANKA && index == Companion.CUP)) {
                if (index == Companion.SUMMER_HAT) {
                    head.addDobOrNull(name)
                }
                var color = this.hatColor
                // Under an ushanka the cup entry is drawn in cupColor.
                if (this.hatIndex == Companion.USHANKA && index == Companion.CUP) {
                    color = this.cupColor
                }
                if (index == Companion.EDGE && this.hatEdge) color = this.hatEdgeColor
                head.addWithColor(name, color)
            }
            i += 1
        }
        // Hood pieces come after any hat; randomiseHat clears hatIndex when hoodOn is set, and
        // hoodOff is only chosen with no hood raised and no ushanka.
        if (this.hoodOn) {
            head.addWithColor("hoodOn", this.coatColor)
        }
        if (this.hoodOff) {
            head.addWithColor("hoodOff", this.coatColor)
        }
    }

    /**
     * Sets the head origin scale to getInfantHeadScaleForAge divided by getInfantScaleForAge for
     * man.age, the same body factor Boy.randomise multiplies into identityScale; the assignment
     * overwrites any earlier origin scale rather than multiplying it.
     */
    private fun addHead(armature: Armature) {
        val head = armature.findBone("Head")
        // checkNotNull throws IllegalStateException if the head bone has no origin transform.
        val origin: DBTransform = checkNotNull(head.origin)
        val personScale = AnthropoUtil.getInfantHeadScaleForAge(man.age) / AnthropoUtil.getInfantScaleForAge(
            man.age)
        origin.scaleX = personScale
        origin.scaleY = personScale
        addFace(head)
        addHair(head)
        addHat(head)
    }

    /**
     * Armatures with a Thigh bone get the upper pants piece there and draw the lower leg directly
     * on the Leg bone (legDob null); otherwise a thigh display in pantsColor and a shallow leg
     * container are added to the Leg bone, and the later pieces go into that container.
     */
    private fun addLeg(armature: Armature, side: String) {
        val leg = armature.findBone("Leg$side")
        val pants = armature.findBoneOrNull("Thigh$side")
        var legDob: DisplayObjectContainer?
        if (pants != null) {
            legDob = null
            pants.addWithLight(legDob, "pants", this.pantsColor)
        } else {
            var thigh = leg.addDob("thigh")
            thigh.setColorLight(this.pantsColor)
            // The cast throws ClassCastException if addShallowDob returns something other than a
            // DisplayObjectContainer.
            legDob = leg.addShallowDob("leg") as DisplayObjectContainer
        }
        // The lower leg is pants or bare skin; shoeIndex picks boot (0) or shoe (1), and any other
        // value adds no footwear.
        if (this.pants) {
            leg.addWithLight(legDob, "pants", this.pantsColor)
        } else {
            leg.addWithLight(legDob, "skin", this.skinTone)
        }
        if (this.shoeIndex == Companion.BOOT) {
            leg.addWithColor(legDob, "boot", this.shoeColor)
        }
        if (this.shoeIndex == Companion.SHOE) {
            leg.addWithColor(legDob, "shoe", this.shoeColor)
        }
    }

    private fun addLegs(armature: Armature) {
        addLeg(armature, "Left")
        addLeg(armature, "Right")
    }

    /**
     * The fallback branch runs when there is no Body bone or it has no scarf child; it only
     * toggles and tints the Scarf bone's existing display and returns, so nothing is added to
     * Body.
     */
    private fun addScarf(armature: Armature) {
        val scarfSlot = armature.findBoneOrNull("Body")
        if (scarfSlot?.getFbChildByName("scarf") == null) {
            // older armatures keep the scarf in a bone of its own
            val scarfBone = armature.findBoneOrNull("Scarf")
            if (scarfBone != null) {
                scarfBone.setVisible(this.scarf)
                if (this.scarf) {
                    val base = scarfBone.getDisplay() as DisplayObject
                    base.setColorLight(this.scarfColor)
                }
            }
            return
        }
        // scarfSlot is non-null here because the null case returned above.
        if (this.scarf) scarfSlot.addWithLight("scarf", this.scarfColor)
    }

    /**
     * Order matters: randomiseSkin must come before the hair color override, and randomiseHat must
     * run before hairIndex, scarfColor, hatEdgeColor and glovesColor, which read hatIndex, hoodOn
     * or hatColor.
     */
    private fun randomiseAnyone() {
        randomiseSkin()
        val colors = MathUtil
        this.hairColor = colors.randomInt(ChildColor.HAIR)
        // One specific skin tone always gets hairColor 0.
        if (this.skinTone == 5592405) this.hairColor = 0
        val temperature = man.weather.feelsLikeTemperature.safeValue
        randomiseHat()
        val random = Random2
        // Truncating HAIR_COUNT times the draw gives 0, 1 or 2; a draw of 0.7 gives 2.1, so HAIR3.
        // Any hat or a raised hood then forces SHORT.
        this.hairIndex = (Companion.HAIR_COUNT * random.nextFloat()).toInt()
        if (this.hatIndex != 0 || this.hoodOn) this.hairIndex = Companion.SHORT
        val scarfSpace = FloatUtils.mapRange(temperature, 0f, 8f, 0.9f, 0f)
        this.scarf = random.nextFloat() < scarfSpace
        // The coat weights follow the temperature. The SHIRT weight is always 0.2 times the
        // SHIRT_LONG weight: a sleeveSpace of 0.5 gives 0.1 against 0.5.
        this.pCoat[Companion.JACKET_SHORT] =
            FloatUtils.mapRangePiecewise(temperature, -10f, 0f, 15f, 20f, 0f, 1f)
        this.pCoat[Companion.JACKET_LONG] = FloatUtils.mapRange(temperature, 5f, 16f, 1f, 0f)
        val sleeveSpace = FloatUtils.mapRange(temperature, 5f, 16f, 0f, 1f)
        this.pCoat[Companion.SHIRT] = sleeveSpace * 0.2f
        this.pCoat[Companion.SHIRT_LONG] = sleeveSpace
        this.coatIndex = MathUtil.weightedIndex(this.pCoat)
        // The long jacket draws from LONG_COAT_COLORS, every other coat from ChildColor.COAT.
        this.coatColor =
            colors.randomInt(if (this.coatIndex == Companion.JACKET_LONG) BoyBody.Companion.LONG_COAT_COLORS else ChildColor.COAT)
        // pantsSpace is the chance of shorts and pants is its negation; a boy in shorts gets
        // pantsColor from the coat palette.
        val pantsSpace = FloatUtils.mapRange(temperature, 10f, 30f, 0f, 1f)
        // shorts get more likely with warmth and are colored like a coat
        val shorts = random.nextFloat() < pantsSpace
        this.pants = !shorts
        // backpackColor is drawn even when no backpack is chosen.
        this.backpack = random.nextFloat() < 0.1
        this.backpackColor = colors.randomInt(BoyBody.Companion.BACKPACK_COLORS)
        val sleevesSpace = FloatUtils.mapRange(temperature, 15f, 25f, 1f, 0.2f)
        // Both jackets always get full sleeves. Otherwise sleeves come from a random draw, and
        // only a sleeveless result can get short sleeves, with chance 0.7.
        this.sleeves = coatIndex == Companion.JACKET_LONG || coatIndex == Companion.JACKET_SHORT || random.nextFloat() < sleevesSpace
        this.shortSleeves = false
        if (!this.sleeves) {
            this.shortSleeves = random.nextFloat() < 0.7
        }
        // Collar and gloves are reset to false and can only become true when sleeves is set, so a
        // short-sleeved boy never wears either.
        this.collar = false
        if (this.sleeves) {
            val collarSpace = FloatUtils.mapRange(temperature, 0f, 10f, 1f, 0f)
            this.collar = random.nextFloat() < collarSpace
        }
        this.gloves = false
        if (this.sleeves) {
            val glovesSpace = FloatUtils.mapRange(temperature, -5f, 15f, 1f, 0f)
            this.gloves = random.nextFloat() < glovesSpace
        }
        this.pantsColor = colors.randomInt(if (shorts) ChildColor.COAT else ChildColor.PANTS)
        // Boots keep a fixed weight of 1 while the shoe weight comes from temperature, so boots
        // always stay possible. shoeColor depends only on temperature, not shoeIndex.
        this.pShoe[Companion.SHOE] = FloatUtils.mapRange(temperature, 5f, 15f, 0.01f, 1f)
        this.pShoe[Companion.BOOT] = 1f
        this.shoeIndex = MathUtil.weightedIndex(this.pShoe)
        this.shoeColor =
            colors.randomInt(if (temperature > 10) ManColor.SNEAKERS else BoyBody.Companion.BOOT_COLORS)
        val scarfColors = ManColor.SNEAKERS
        // Half the time the scarf takes a SNEAKERS entry indexed by truncating draw times size;
        // otherwise it matches the hat.
        this.scarfColor =
            if (random.nextFloat() < 0.5) scarfColors[(random.nextFloat() * scarfColors.size).toInt()] else
                this.hatColor
        // In 60% of cases the edge color is the hat color with lightness lowered by 0.1 if above
        // 0.5, else raised by 0.1: 0.7 becomes 0.6 and 0.3 becomes 0.4. Otherwise it copies
        // coatColor.
        this.hatEdgeColor = if (random.nextFloat() < 0.6) {
            var hsl: Hsl = ColorUtil.rgbToHsl(this.hatColor, tempHsl)
            hsl.l = if (hsl.l > 0.5) hsl.l - 0.1f else hsl.l + 0.1f
            ColorUtil.hslToRgb(hsl)
        } else {
            this.coatColor
        }
        // glovesColor is only redrawn when gloves is set; otherwise it keeps its previous value,
        // which addHand then ignores.
        if (this.gloves) this.glovesColor =
            if (random.nextFloat() < 0.5) this.hatColor else this.coatColor
        this.umbrellaBackground = colors.randomInt(WomanColor.UMBRELLA)
    }

    /**
     * Slot 0 of pHat is the no-hat weight. Peaked and baseball caps share one weight, as do cup
     * and beanie, so the two hats in each pair are equally likely.
     */
    private fun randomiseHat() {
        val temperature = man.weather.feelsLikeTemperature.safeValue
        this.pHat[0] = FloatUtils.mapRange(temperature, 0.01f, 10f, 0f, 2f)
        this.pHat[Companion.PEAKED_CAP] = FloatUtils.mapRange(temperature, 0f, 10f, 0f, 1f)
        this.pHat[Companion.BASEBALL_CAP] = this.pHat[Companion.PEAKED_CAP]
        this.pHat[Companion.CUP] = FloatUtils.mapRange(temperature, 5f, 16f, 1f, 0f)
        this.pHat[Companion.BEANIE] = this.pHat[Companion.CUP]
        this.pHat[Companion.USHANKA] = FloatUtils.mapRange(temperature, -5f, 0f, 1f, 0f)
        val chosenHat = MathUtil.weightedIndex(this.pHat)
        this.hatIndex = chosenHat
        // A hood is never raised at or below -10. When raised, it removes any hat by setting
        // hatIndex to 0. The chance is 0.2 times a temperature factor.
        this.hoodOn = temperature > -10 && Random2
            .nextFloat() < 0.2 * FloatUtils.mapRange(temperature, 20f, 30f, 1f, 0f)
        if (this.hoodOn) this.hatIndex = 0
        this.hoodOff =
            !this.hoodOn && this.hatIndex != Companion.USHANKA && Random2.nextFloat() < 0.2
        // hatEdge reads chosenHat, the pick before any hood cleared it.
        this.hatEdge =
            (chosenHat == Companion.CUP || chosenHat == Companion.BEANIE) && Random2
                .nextFloat() < 0.5
        randomiseHatColors()
    }

    /**
     * Only an ushanka updates cupColor, as its hat color with lightness lowered by 0.1 (0.45
     * becomes 0.35). Other hats leave cupColor as it was, and addHat reads it only under an
     * ushanka.
     */
    private fun randomiseHatColors() {
        val colors = MathUtil
        if (this.hatIndex == Companion.USHANKA) {
            this.hatColor = colors.randomInt(ManColor.USHANKA)
            val hsl: Hsl = ColorUtil.rgbToHsl(this.hatColor, tempHsl)
            hsl.l = hsl.l - 0.1f
            this.cupColor = ColorUtil.hslToRgb(hsl)
        } else this.hatColor = colors.randomInt(BoyBody.Companion.HAT_COLORS)
    }

    /**
     * super.buildArmature runs first; then pieces go on head, body, hands and legs, and within
     * each bone they are added in call order.
     */
    override fun buildArmature(name: String): Armature {
        val armature = super.buildArmature(name)
        addHead(armature)
        addBody(armature)
        addHands(armature)
        addLegs(armature)
        return armature
    }

    override fun randomise() {
        randomiseAnyone()
    }

    companion object {
        /**
         * Supplies shoeColor at 10 degrees or below, whichever shoe was picked.
         */
        val BOOT_COLORS = intArrayOf(
            0x505050, 0x7B6E56, 0x57390E, 0x3B5188, 0x4F6C4E
        )
        private const val BEANIE = 1
        private const val CUP = 2
        private const val PEAKED_CAP = 3
        private const val USHANKA = 4
        private const val BASEBALL_CAP = 5
        private const val EDGE = 6
        private const val SUMMER_HAT = 7
        /**
         * Sizes pHat; id 0 is the no-hat slot, so ids 1 to 7 fit in 8.
         */
        private var HAT_COUNT = 8

        // hat ids, paired by position with their names in HAT_NAMES
        private val HATS = intArrayOf(
            CUP, BEANIE, PEAKED_CAP, BASEBALL_CAP, USHANKA, EDGE, SUMMER_HAT
        )
        private val HAT_NAMES =
            arrayOf("cup", "beanie", "peakedCap", "baseballCap", "ushanka", "edge", "summerHat")

        /**
         * Hair ids run 0 to 2. HAIR_COUNT must stay one above the largest, since randomiseAnyone
         * truncates HAIR_COUNT times a draw.
         */
        private const val SHORT = 0

        private const val HAIR2 = 1

        private const val HAIR3 = 2

        private var HAIR_COUNT = 3
        /**
         * 0x505050 appears twice among the eleven entries.
         */
        val LONG_COAT_COLORS = intArrayOf(
            0xD0D0D0,
            0x505050,
            0x505050,
            0x818080,
            0x705943,
            0x725232,
            0x364935,
            0x363D70,
            0x283459,
            0x8E7A57,
            0x83461B
        )

        /**
         * Coat ids index pCoat, and COAT_COUNT sizes it.
         */
        private const val SHIRT = 0

        private const val SHIRT_LONG = 1

        private const val JACKET_SHORT = 2

        private const val JACKET_LONG = 3

        private var COAT_COUNT = 4

        /**
         * Shoe ids index pShoe; BOOT is 0, so a weightedIndex result of 0 means boots.
         */
        private const val BOOT = 0

        private const val SHOE = 1

        private var SHOE_COUNT = 2
        /**
         * Repeated entries give a color more slots: 0x505050 fills six of the fourteen, and
         * 0x3B5188 and 0x4F6C4E two each.
         */
        val BACKPACK_COLORS = intArrayOf(
            0x505050,
            0x505050,
            0x505050,
            0x505050,
            0x505050,
            0x505050,
            0x3B5188,
            0x3B5188,
            0x4F6C4E,
            0x4F6C4E,
            0xD5BC91,
            0x7AA4BE,
            0x601520,
            0xD38A56
        )
        /**
         * Used for every hat except the ushanka, which draws from ManColor.USHANKA.
         */
        val HAT_COLORS = intArrayOf(
            0xEEEEEE, 0x505050, 0x818080, 0x705943, 0x4F874C, 0x6B8E47, 0x2F3E70, 0x4369A2,
            0x920A10, 0xC4A56F, 0xE4D361, 0xD38A56
        )
    }
}
