/*
 * Dresses a girl's armature from random choices that mostly depend on the felt temperature.
 * randomise fills the private flags and the inherited ManBody colours, and buildArmature later
 * reads them to add skin, hair, hat, dress, coat, backpack, sleeves, gloves and footwear to the
 * Head, Body, Hand and Leg bones. An armature built before randomise keeps whatever values were
 * set at build time. Hat weights are refilled into pHat on each call and drawn by a weighted pick.
 */
package yo.lib.gl.town.man

import dragonBones.Armature
import dragonBones.ArmatureFactory
import dragonBones.Bone
import math.FloatUtils
import rand.Random2
import random.MathUtil

/**
 * Dresses a girl from the felt temperature: a dress, or a coat when it is cold, long or short
 * hair, a hat in the cold and boots or shoes.
 */
class GirlBody(private val girl: Girl, armatureFactory: ArmatureFactory) : ManBody(girl, armatureFactory) {
    private var hairIndex = LONG
    private var coat = false
    private var sleeves = false
    private var gloves = false
    /**
     * Colours stay 0xffffff, as drawn, until randomise picks them.
     */
    private var glovesColor = 0xffffff
    private var dressColor = 0xffffff
    private var shoeIndex = SHOE
    /**
     * Weights for no hat (index 0), CAP and BEANIE, refilled on each randomise.
     */
    private val pHat = FloatArray(HAT_COUNT)

    private fun addHead(armature: Armature) {
        val head = armature.findBone("Head")
        head.addWithLight("skin", skinTone)
        head.addWithLight("face", skinTone)
        head.addWithColor(if (hairIndex == LONG) "hairLong" else "hairShort", hairColor)
        if (hatIndex == CAP) head.addWithColor("cap", hatColor)
        if (hatIndex == BEANIE) head.addWithColor("beanie", hatColor)
    }

    private fun addBody(armature: Armature) {
        val body = armature.findBone("Body")
        body.addWithLight("dress", dressColor)
        if (coat) body.addWithLight("coat", coatColor)
        if (backpack) body.addWithLight("backpack", shirtColor)
    }

    private fun addHand(armature: Armature, side: String) {
        // A hand bone may be missing from an armature, and then that hand is skipped, while head,
        // body and legs use findBone.
        val hand: Bone = armature.findBoneOrNull("Hand$side") ?: return
        // When both a coat and a dress are worn, sleeves take the coat colour.
        if (sleeves) hand.addWithLight("sleeve", if (coat) coatColor else dressColor)
        hand.addWithColor("skin", if (gloves) glovesColor else skinTone)
    }

    private fun addLeg(armature: Armature, side: String) {
        val leg = armature.findBone("Leg$side")
        leg.addWithLight("skin", skinTone)
        leg.addWithLight(if (shoeIndex == BOOT) "boot" else "shoe", shoeColor)
    }

    override fun buildArmature(name: String): Armature {
        val armature = super.buildArmature(name)
        addHead(armature)
        addBody(armature)
        addHand(armature, "Left")
        addHand(armature, "Right")
        // HandUmbrella is dressed like the side hands so it matches while it stands in for one.
        addHand(armature, "Umbrella")
        addLeg(armature, "Left")
        addLeg(armature, "Right")
        return armature
    }

    override fun randomise() {
        super.randomise()
        val temperature = girl.getWeather().feelsLikeTemperature.safeValue
        randomiseSkin()
        hairColor = MathUtil.randomInt(ChildColor.HAIR)
        // The darkest skin tone always gets a black (0) hair tint.
        if (skinTone == 0x555555) hairColor = 0
        hairIndex = if (Random2.nextFloat() < 0.7f) LONG else SHORT
        dressColor = MathUtil.randomInt(WomanColor.DRESS)
        // A coat is certain at 5 degrees and below and gone from 18 degrees on.
        coat = Random2.nextFloat() < FloatUtils.mapRange(temperature, 5f, 18f, 1f, 0f)
        coatColor = MathUtil.randomInt(ChildColor.COAT)
        // Any coat forces sleeves; without a coat, the chance falls from 1 at 15 degrees to 0.2
        // from 25 degrees, for example 0.6 at 20.
        sleeves = coat || Random2.nextFloat() < FloatUtils.mapRange(temperature, 15f, 25f, 1f, 0.2f)
        // Gloves need sleeves, and at 2.5 degrees their chance is 0.5.
        gloves = sleeves && Random2.nextFloat() < FloatUtils.mapRange(temperature, -5f, 10f, 1f, 0f)
        glovesColor = MathUtil.randomInt(ChildColor.COAT)
        // At 6 degrees the three weights come to 1.1, about 0.067 and about 0.267, so no hat
        // weighs most.
        pHat[0] = FloatUtils.mapRange(temperature, 0f, 12f, 0.2f, 2f)
        pHat[CAP] = FloatUtils.mapRange(temperature, 5f, 20f, 0f, 1f)
        pHat[BEANIE] = FloatUtils.mapRange(temperature, -5f, 10f, 1f, 0f)
        hatIndex = MathUtil.weightedIndex(pHat)
        hatColor = MathUtil.randomInt(ChildColor.COAT)
        // The boot chance falls from 1 at 0 degrees to 0.1 from 12 degrees; shoes take the sneaker
        // palette.
        shoeIndex = if (Random2.nextFloat() < FloatUtils.mapRange(temperature, 0f, 12f, 1f, 0.1f)) BOOT else SHOE
        shoeColor = MathUtil.randomInt(if (shoeIndex == BOOT) WomanColor.BOOT else ManColor.SNEAKERS)
        backpack = Random2.nextFloat() < 0.1f
        shirtColor = MathUtil.randomInt(ChildColor.COAT)
        // A hand behaviour set beforehand is kept, and only the unset -1 becomes HAND_MOTION.
        if (primaryHandBehavior == -1) primaryHandBehavior = HAND_MOTION
        umbrellaBackground = MathUtil.randomInt(WomanColor.UMBRELLA)
    }

    companion object {
        private const val SHORT = 0
        private const val LONG = 1

        private const val CAP = 1
        private const val BEANIE = 2
        private const val HAT_COUNT = 3

        private const val BOOT = 0
        private const val SHOE = 1
    }
}
