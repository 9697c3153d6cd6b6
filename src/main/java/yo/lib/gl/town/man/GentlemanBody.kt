/*
 * Gives a gentleman a randomised outfit and then dresses each animation armature to match it.
 * randomise() reads the feels-like temperature and picks skin, hair and umbrella. It then runs one
 * role-specific routine that uses temperature-driven weights to choose hat, coat, ties, pants and
 * shoes. Last it fills in glasses, mask, hand item, sleeves, gloves and socks. The results live in
 * private fields shared by all these routines, so randomise() has to run before buildArmature(),
 * which only reads them and either covers a bear, Moroz or Claus armature with a whole-body skin
 * or adds tinted head, body, hand and leg displays bone by bone.
 */
package yo.lib.gl.town.man

import random.MathUtil
import random.WeightedPicker
import core.WeightedValue
import math.FloatUtils
import rand.Random2
import dragonBones.Armature
import dragonBones.ArmatureFactory
import dragonBones.Bone
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MutablePoint

/**
 * Index fields pick an entry from the companion index constants, color fields hold RGB values
 * passed to the tint calls, and boolean fields switch single display pieces on. The fields
 * sleeves, gloves, handItem and socks start at -1 and are only randomised while still -1, so once
 * set they survive later randomise() calls.
 */
class GentlemanBody(private val gentleman: Gentleman, armatureFactory: ArmatureFactory) : ManBody(gentleman, armatureFactory) {
    private var baldHair: Boolean = false
    private var bodyChest: Boolean = false
    private var bowTie: Boolean = false
    private var buttons: Boolean = false
    private var coatIndex: Int = 0
    private var haveBeard: Boolean = false
    private var haveMoustache: Boolean = false
    /**
     * Feels-like temperature captured at the start of randomise(). Every map() weight in this
     * class and the hat list in addBear read it, so it must be set before any of them run.
     */
    private var myTemperature: Float = 0.toFloat()
    private var pants: Boolean = false
    private var pelvis: Boolean = false
    private var scarf: Boolean = false
    private var shirtChest: Boolean = false
    private var shirtCollar: Boolean = false
    private var stripedTShirt: Boolean = false
    private var tie: Boolean = false
    private var hairIndex = HAIR
    /**
     * Weight table reused for hair (HAIR 0, BALD 1) and for hats (indexes 0 to 10). Every user
     * fills it with zeros before writing its own weights, so values from the previous use do not
     * leak in. It is sized from the companion counts, which are final before any instance exists.
     */
    private val pHat = FloatArray(HAT_COUNT)
    /**
     * Coat weights indexed TSHIRT 0 to WINTER_JACKET 4. The array is cleared before each fill, and
     * any slot not written keeps weight 0.
     */
    private val pCoat = FloatArray(COAT_COUNT)
    private var scarfColor = 0xffffff
    private var bowTieColor = 0x555555
    private var stripeColor = 0xffffff
    /**
     * -1 until randomiseSleeves runs, then 0 for bare arms, SLEEVE_LONG (1) or SLEEVE_SHORT (2).
     */
    private var sleeves = -1
    /**
     * -1 until chosen, then 0 for bare hands or 1 for gloves. Only 1 switches skinColor to
     * glovesColor in addHand.
     */
    private var gloves = -1
    private var glovesColor = 0xffffff
    var handItemRandomiser: WeightedPicker
    /**
     * -1 until drawn from handItemRandomiser. After that, 0 means no item, and 1 to 3 mean
     * DIPLOMAT, PORTFEL or VIOLIN.
     */
    private var handItem = -1
    private val handItemColor = 0xffffff
    private var pantsColor = 0xffffff
    /**
     * Stays -1 when randomiseSocks finds no matching shoe rule; otherwise 0 for no socks or 1 for
     * socks. addLeg draws a sock only for 1.
     */
    private var socks = -1
    private var socksColor = 0xffffff
    /**
     * Shoe weights indexed BOOT 0, SHOE 1, SHOE2 2. Only the SHOE slot is ever written, so the
     * other two keep their initial 0.
     */
    private val pShoe = FloatArray(SHOE_COUNT)
    /**
     * The default BOOT adds no shoe display in addLeg, and with pants on, a boot leg gets no skin
     * piece either.
     */
    private var shoeIndex = BOOT

    init {
        // Hand item weights: 0 (empty hand) at 0.8, DIPLOMAT at 0.1, and PORTFEL and VIOLIN at
        // 0.02 each. randomiseAfter casts the picked value to Int.
        handItemRandomiser = WeightedPicker(arrayOf(
            WeightedValue(0.8f, 0),
            WeightedValue(0.1f, DIPLOMAT),
            WeightedValue(0.02f, PORTFEL),
            WeightedValue(0.02f, VIOLIN)
        ))
        // Passes the posture count and the newspaper posture index to the sitFront fields
        // inherited from ManBody.
        sitFrontPostureCount = SIT_FRONT_POSTURE_COUNT
        sitFrontPostureNewspaperIndex = SIT_FRONT_POSTURE_NEWSPAPER_INDEX
    }

    /**
     * Bear role. One time in four a hat is picked from the ushanka plus, above 15 degrees, the cap
     * and the summer hat; otherwise hatIndex stays 0 for no hat. The body itself is the bear skin
     * on every bone, with the extra hand and umbrella bones hidden.
     */
    private fun addBear(armature: Armature) {
        val list = ArrayList<Int>()
        list.add(USHANKA)
        if (myTemperature > 15) {
            list.add(CAP)
            list.add(SUMMER_HAT)
        }
        hatIndex = 0
        if (Random2.nextDouble() < 0.25) {
            hatIndex = MathUtil.randomElement(list.toTypedArray())
        }
        // hatIndex is never -1 here, so randomiseHat skips its weighted draw and only picks
        // hatColor from the palette matching the chosen hat.
        randomiseHat()
        hideExtraBones(armature)
        addSkin(armature, BEAR_SKIN)
        val head = armature.findBone("Head")
        val hatDob = addHat(head)
        if (hatDob != null) {
            // addHat returns null for hatIndex 0, so only a worn hat is enlarged and then moved by
            // BEAR_HAT_SHIFT times vectorScale. For example, at a vectorScale of 1 the shift is
            // (-5.25, -3.5875).
            val newScale = if (hatIndex == USHANKA) 1.3f else 1.5f
            hatDob.scaleX = newScale
            hatDob.scaleY = newScale
            hatDob.x += BEAR_HAT_SHIFT.x * gentleman.vectorScale
            hatDob.y += BEAR_HAT_SHIFT.y * gentleman.vectorScale
        }
    }

    /**
     * Adds torso pieces to the Body bone, switched on by the randomised flags and tinted by the
     * chosen colors. TSHIRT and SHIRT_LONG both add the 'tshirt' piece; SHIRT_LONG adds
     * 'shirtLong' as well, and stripes appear only on these two.
     */
    private fun addBody(armature: Armature) {
        val body = armature.findBone("Body")
        val bodyDisplay = body.display as DisplayObjectContainer
        if (coatIndex == COAT) {
            body.addWithLight("coat", coatColor)
        }
        if (coatIndex == WINTER_JACKET) {
            body.addWithLight("winterJacket", coatColor)
        }
        if (coatIndex == JACKET) {
            body.addWithLight("jacket", coatColor)
        }
        val tshirt = coatIndex == TSHIRT || coatIndex == SHIRT_LONG
        if (tshirt) {
            body.addWithLight("tshirt", coatColor)
        }
        if (tshirt && stripedTShirt) {
            body.addWithLight("tShirtStripes", stripeColor)
        }
        if (coatIndex == SHIRT_LONG) {
            body.addWithLight("shirtLong", coatColor)
        }
        if (shirtCollar) {
            body.addWithLight("shirtCollar", coatColor)
        }
        if (shirtChest) {
            body.addWithColor("shirtChest", shirtColor)
        }
        if (bodyChest) {
            body.addWithLight("bodyChest", skinTone)
        }
        if (tie) {
            body.addDobOrNull("tie")
        }
        if (bowTie) {
            body.addWithColor("bowTie", bowTieColor)
        }
        if (scarf) {
            addScarf(armature)
        }
        if (buttons) {
            body.addDobOrNull("buttons")
        }
        // SitFront armatures get their pelvis from the separate PelvisFront bone in
        // addPelvisFront. Here the Body pelvis piece goes only on other armatures, and only for
        // TSHIRT, SHIRT_LONG and JACKET.
        if (armature.name != "SitFront") {
            if (coatIndex == TSHIRT || coatIndex == SHIRT_LONG || coatIndex == JACKET) {
                body.addWithLight("pelvis", pantsColor)
            }
        }
    }

    /**
     * Claus role: the claus skin on every bone, a face on the Head bone, and a beard and moustache
     * that are always present. Unlike addMoroz, it hides HandDown, HandUmbrella and Umbrella.
     */
    private fun addClaus(armature: Armature) {
        // Set before addFace, which tints the skin and brow with these values.
        skinTone = 0xffffff
        hairColor = 0xeeeeee
        hideExtraBones(armature)
        addSkin(armature, CLAUS_SKIN)
        val head = armature.findBone("Head")
        addFace(head)
        head.addWithColor("beard", hairColor)
        head.addWithColor("moustache", hairColor)
    }

    /**
     * Skin is lit with skinTone and the brow takes hairColor. The glasses value adds at most one
     * of the glasses and sunglasses pieces, and the medical mask can be added together with
     * either.
     */
    private fun addFace(head: Bone) {
        head.addWithLight("skin", skinTone)
        head.addWithColor("brow", hairColor)
        if (glasses == GLASSES) {
            head.addDobOrNull("glasses")
        } else if (glasses == SUN_GLASSES) {
            head.addDobOrNull("sunglasses")
        }
        if (medMask) {
            head.addDobOrNull("medMask")
        }
    }

    /**
     * hairIndex HAIR draws full hair. A BALD draw shows 'baldHair' only when baldHair won its half
     * chance; otherwise the head stays bare. Beard and moustache are chosen independently of hair.
     */
    private fun addHair(head: Bone) {
        if (hairIndex == HAIR) {
            head.addWithColor("hair", hairColor)
        }
        if (baldHair) {
            head.addWithColor("baldHair", hairColor)
        }
        if (haveBeard) {
            head.addWithColor("beard", hairColor)
        }
        if (haveMoustache) {
            head.addWithColor("moustache", hairColor)
        }
    }

    /**
     * Dresses one side, found as a Hand<side> bone or, on armatures without one, as Shoulder<side>
     * with Forearm<side>. If there is a hand bone, the handItem display is added while hands move
     * or for any side other than primaryHandSide. Otherwise this is the primary hand of a
     * non-moving pose, so it is hidden and nothing more is added. In the shoulder case, hand
     * points at the shoulder bone only so that the null check below passes.
     */
    private fun addHand(armature: Armature, side: String) {
        var hand = armature.findBoneOrNull("Hand$side")
        var shoulder: Bone? = null
        var forearm: Bone? = null
        if (hand != null) {
            // For example, with HAND_DOWN and primaryHandSide 'Left', HandLeft is hidden while
            // HandDown and HandRight both get the item.
            if (primaryHandBehavior == HAND_MOTION || primaryHandSide != side) {
                if (handItem == DIPLOMAT) {
                    hand.addWithLight("diplomat", handItemColor)
                }
                if (handItem == PORTFEL) {
                    hand.addWithLight("portfel", handItemColor)
                }
                if (handItem == VIOLIN) {
                    hand.addWithLight("violin", handItemColor)
                }
            } else {
                hand.visible = false
                return
            }
        } else {
            // Armatures without a hand bone are dressed through the shoulder and forearm bones
            shoulder = armature.findBoneOrNull("Shoulder$side")
            if (shoulder != null) {
                // The forearm is looked up with findBone rather than the optional lookup, so an
                // armature with this shoulder bone is expected to have the matching forearm.
                forearm = armature.findBone("Forearm$side")
                hand = shoulder
            }
        }
        if (hand == null) return
        // skinColor becomes the glove color only when gloves is 1. It is used on the shoulder and
        // forearm bones, while the hand-bone branch below tints skin with skinTone directly.
        skinColor = skinTone
        if (gloves == 1) {
            skinColor = glovesColor
        }
        if (shoulder != null) {
            if (sleeves == SLEEVE_LONG) {
                shoulder.addWithLight("sleeve", coatColor)
            }
            if (sleeves == SLEEVE_SHORT) {
                shoulder.addWithLight("shortSleeve", coatColor)
            }
            // Shoulder skin shows for sleeves 0 or SLEEVE_SHORT, because a long sleeve covers it.
            // The forearm skin is always added under any sleeve.
            if (sleeves == 0 || sleeves == SLEEVE_SHORT) {
                shoulder.addWithLight("skin", skinColor)
            }
            if (sleeves == SLEEVE_LONG && forearm != null) {
                forearm.addWithLight("sleeve", coatColor)
            }
            if (forearm != null) {
                forearm.addWithLight("skin", skinColor)
            }
        } else {
            // A hand display with a 'shoulder' child is split into shallow shoulder and forearm
            // containers, and the sleeve and skin layers go into each part. Otherwise the layers
            // go onto the hand bone itself.
            val shoulderDob = hand.getFbChildByName("shoulder")
            if (shoulderDob != null) {
                val shoulder = hand.addShallowDob("shoulder") as DisplayObjectContainer
                val forearm = hand.addShallowDob("forearm") as DisplayObjectContainer
                if (sleeves == SLEEVE_LONG) {
                    hand.addWithLight(shoulder, "sleeve", coatColor)
                } else if (sleeves == SLEEVE_SHORT) {
                    hand.addWithLight(shoulder, "shortSleeve", coatColor)
                }
                hand.addWithLight(shoulder, "skin", skinTone)
                if (sleeves == SLEEVE_LONG) {
                    hand.addWithLight(forearm, "sleeve", coatColor)
                }
                hand.addWithLight(forearm, "skin", skinTone)
            } else {
                if (sleeves == SLEEVE_LONG) {
                    hand.addWithLight("sleeve", coatColor)
                } else if (sleeves == SLEEVE_SHORT) {
                    hand.addWithLight("shortSleeve", coatColor)
                }
                hand.addWithLight("skin", skinTone)
            }
        }
    }

    /**
     * HandDown is shown, and dressed, only for the HAND_DOWN behavior. The left, right and
     * umbrella sides are always passed to addHand, which returns early for any side with neither a
     * hand nor a shoulder bone.
     */
    private fun addHands(armature: Armature) {
        val handDown = armature.findBoneOrNull("HandDown")
        if (handDown != null) {
            handDown.visible = primaryHandBehavior == HAND_DOWN
            if (handDown.visible) {
                addHand(armature, "Down")
            }
        }
        addHand(armature, "Left")
        addHand(armature, "Right")
        addHand(armature, "Umbrella")
    }

    /**
     * Matches hatIndex against HAT_NAMES starting at 1, so index 0 ('no') adds nothing. The summer
     * hat is added untinted, every other hat is tinted with hatColor, and the added display is
     * returned so addBear can rescale it. hasHelmet is checked only when no hat matched, and the
     * helmet display is not returned.
     */
    private fun addHat(head: Bone): DisplayObject? {
        val n = HAT_NAMES.size
        for (i in 1 until n) {
            val name = HAT_NAMES[i]
            if (hatIndex == i) {
                return if (i == SUMMER_HAT) head.addDobOrNull(name) else head.addWithColor(name, hatColor)
            }
        }
        if (hasHelmet) {
            addHelmet(head)
        }
        return null
    }

    /**
     * Face first, then hair, then hat, all on the Head bone.
     */
    private fun addHead(armature: Armature) {
        val head = armature.findBone("Head")
        addFace(head)
        addHair(head)
        addHat(head)
    }

    /**
     * Dresses one leg. If the armature has a separate Thigh<side> bone, the pants piece goes
     * there. Otherwise a 'thigh' display on the leg bone is lit with pantsColor, and a shallow
     * 'leg' container receives the pieces added below.
     */
    private fun addLeg(armature: Armature, side: String) {
        val leg = armature.findBone("Leg$side")
        val thigh = armature.findBoneOrNull("Thigh$side")
        var shallowLeg: DisplayObjectContainer? = null
        if (thigh != null) {
            thigh.addWithLight(null, "pants", pantsColor)
        } else {
            val thigh = leg.addDob("thigh")
            thigh.setColorLight(pantsColor)
            shallowLeg = leg.addShallowDob("leg") as DisplayObjectContainer
        }
        if (pants) {
            leg.addWithLight(shallowLeg, "pants", pantsColor)
        }
        // Leg skin shows with either shoe type or without pants, so a BOOT with pants adds neither
        // skin nor a shoe. For example, SHOE2 with pants still adds skin.
        if (shoeIndex == SHOE || shoeIndex == SHOE2 || !pants) {
            leg.addWithLight(shallowLeg, "skin", skinTone)
        }
        if (socks == 1) {
            leg.addWithColor(shallowLeg, "sock", socksColor)
        }
        if (shoeIndex == SHOE) {
            leg.addWithColor(shallowLeg, "shoe", shoeColor)
        }
        if (shoeIndex == SHOE2) {
            leg.addWithColor(shallowLeg, "shoe2", shoeColor)
        }
    }

    private fun addLegs(armature: Armature) {
        addLeg(armature, "Left")
        addLeg(armature, "Right")
    }

    /**
     * Like addClaus apart from the moroz skin, but HandDown, HandUmbrella and Umbrella stay
     * visible. doCreateUmbrellaContent gives the umbrella bone the moroz piece.
     */
    private fun addMoroz(armature: Armature) {
        skinTone = 0xffffff
        hairColor = 0xeeeeee
        addSkin(armature, MOROZ_SKIN)
        val head = armature.findBone("Head")
        addFace(head)
        head.addWithColor("beard", hairColor)
        head.addWithColor("moustache", hairColor)
    }

    /**
     * In the SitFront pose, the PelvisFront bone is visible only for TSHIRT, and its own display
     * is lit with pantsColor.
     */
    private fun addPelvisFront(armature: Armature) {
        val bone = armature.findBone("PelvisFront")
        val dob = bone.display as DisplayObject
        val hasPelvis = coatIndex == TSHIRT
        bone.visible = hasPelvis
        if (hasPelvis) {
            dob.setColorLight(pantsColor)
        }
    }

    /**
     * Front, Back and SitFront armatures carry the scarf on the Head bone; every other armature,
     * such as Profile, carries it on the Body bone.
     */
    private fun addScarf(armature: Armature) {
        val side = armature.name == "Front" || armature.name == "Back" || armature.name == "SitFront"
        val boneName = if (side) "Head" else "Body"
        val bone = armature.findBone(boneName)
        bone.addWithLight("scarf", scarfColor)
    }

    /**
     * Adds the named skin to each bone of the armature. It is used by the bear, Moroz and Claus
     * roles in place of bone-by-bone clothing.
     */
    private fun addSkin(armature: Armature, skin: String) {
        for (bone in armature.bones) {
            bone.addDobOrNull(skin)
        }
    }

    /**
     * A jacket may get a tie or bow tie only when the hat is none of CAP, CUP, BASEBALL_CAP,
     * PANAMA, MILITARY_HAT or PEAKED_HAT. No hat (0) and the remaining hats allow it.
     */
    private fun canWearHatWithTie(): Boolean {
        return hatIndex != CAP && hatIndex != CUP && hatIndex != BASEBALL_CAP
                && hatIndex != PANAMA && hatIndex != MILITARY_HAT && hatIndex != PEAKED_HAT
    }

    /**
     * Weight of one coat type at the current temperature. COAT and WINTER_JACKET share a weight
     * falling from 1 at 5 degrees to 0 at 16. TSHIRT rises from 0 at 18 to 1 at 25, SHIRT_LONG
     * falls from 1 at 15 to 0 at 25, and JACKET rises from 0 at 8 to 1 at 15. For example, at 22
     * degrees TSHIRT weighs 4/7, about 0.57, and SHIRT_LONG weighs 0.3.
     */
    private fun getCoatP(coatIndex: Int): Float {
        val coatP = FloatUtils.map(myTemperature, 5f, 16f, 1f, 0f)
        if (coatIndex == COAT) {
            return coatP
        }
        if (coatIndex == WINTER_JACKET) {
            return coatP
        }
        if (coatIndex == TSHIRT) {
            return FloatUtils.map(myTemperature, 18f, 25f, 0f, 1f)
        }
        if (coatIndex == SHIRT_LONG) {
            return FloatUtils.map(myTemperature, 15f, 25f, 1f, 0f)
        }
        return if (coatIndex == JACKET) {
            FloatUtils.map(myTemperature, 8f, 15f, 0f, 1f)
        } else 0f
    }

    /**
     * The chance of no hat grows with warmth: 0.8 times the map from 0 to 30 degrees. At 15
     * degrees the map gives 0.5, so the chance is 0.4.
     */
    private fun getNoHatP(): Float {
        val noHatP = FloatUtils.map(myTemperature, 0f, 30f, 0f, 1f)
        return noHatP * 0.8f
    }

    /**
     * Called by addBear and addClaus. All three bones are looked up with findBone, so those
     * armatures are expected to have them.
     */
    private fun hideExtraBones(armature: Armature) {
        armature.findBone("HandDown").visible = false
        armature.findBone("HandUmbrella").visible = false
        armature.findBone("Umbrella").visible = false
    }

    /**
     * Makes the choices that depend on the role routine's results, so it runs last. The hand item
     * decides the hand behavior, coatIndex decides buttons and sleeves, sleeves and colors feed
     * the gloves, and shoes and pants decide socks.
     */
    private fun randomiseAfter() {
        randomiseGlasses()
        randomiseMedMask()
        if (handItem == -1) {
            handItem = handItemRandomiser.next() as Int
        }
        // An unset behavior becomes HAND_MOTION, or HAND_DOWN when a hand item was drawn, so a
        // gentleman carrying an item uses the HandDown pose.
        if (primaryHandBehavior == -1) {
            primaryHandBehavior = HAND_MOTION
            if (handItem != 0) {
                primaryHandBehavior = HAND_DOWN
            }
        }
        if (coatIndex == COAT) {
            buttons = Random2.nextDouble() < 0.5
        }
        if (sleeves == -1) {
            randomiseSleeves()
        }
        if (gloves == -1) {
            randomiseGloves()
        }
        // A collar exposes the chest skin, and a tie or bow tie needs the shirt front, so these
        // flags follow from the ones chosen earlier.
        if (shirtCollar) {
            bodyChest = true
        }
        if (tie || bowTie) {
            shirtChest = true
        }
        pelvis = coatIndex == TSHIRT || coatIndex == SHIRT_LONG || coatIndex == JACKET
        if (socks == -1) {
            randomiseSocks()
        }
    }

    /**
     * Default outfit for any role without its own routine. Coat weights come from getCoatP, with
     * COAT left at 0 and the t-shirt weight multiplied by 4. For example, at 22 degrees TSHIRT
     * gets about 2.29 against 0.3 for SHIRT_LONG. T-shirt colors come from ChildColor.COAT, and
     * other coats from ManColor.COAT.
     */
    private fun randomiseAnyone() {
        randomiseHat()
        pCoat.fill(0f)
        pCoat[WINTER_JACKET] = getCoatP(WINTER_JACKET)
        pCoat[SHIRT_LONG] = getCoatP(SHIRT_LONG)
        pCoat[JACKET] = getCoatP(JACKET)
        pCoat[TSHIRT] = getCoatP(TSHIRT) * 4
        coatIndex = MathUtil.weightedIndex(pCoat)
        val colorHelper = MathUtil
        var colors = ManColor.COAT
        if (coatIndex == TSHIRT) {
            colors = ChildColor.COAT
        }
        coatColor = colorHelper.randomInt(colors)
        // A coat always has a tie. When the hat allows, a jacket gets a tie on a draw above 0.5,
        // or else a bow tie on a draw above 0.1; a jacket with neither shows the shirt collar.
        // T-shirts and long shirts get a collar half the time.
        if (coatIndex == COAT) {
            tie = true
        } else if (coatIndex == JACKET) {
            if (canWearHatWithTie()) {
                tie = 0.5 < Random2.nextDouble()
                if (!tie) {
                    bowTie = 0.1 < Random2.nextDouble()
                    bowTieColor = colorHelper.randomInt(ManColor.BOW_TIE)
                }
            }
            if (!tie && !bowTie) {
                shirtCollar = true
            }
        } else if (coatIndex == TSHIRT) {
            shirtCollar = Random2.nextDouble() < 0.5
            stripedTShirt = Random2.nextDouble() < 0.1
            stripeColor = colorHelper.randomInt(ChildColor.COAT)
        } else if (coatIndex == SHIRT_LONG) {
            shirtCollar = Random2.nextDouble() < 0.5
        }
        // The scarf chance is half of a map falling from 1 at 0 degrees to 0 at 8, so at 4 degrees
        // it is 0.25. The scarf takes the hat color half the time.
        val scarfP = FloatUtils.map(myTemperature, 0f, 8f, 1f, 0f) * 0.5f
        scarf = Random2.nextDouble() < scarfP
        scarfColor = if (Random2.nextDouble() < 0.5) colorHelper.randomInt(ManColor.SCARF) else hatColor
        // Only t-shirt wearers may go without pants, with the chance coming from randomisePants.
        // Without pants, the color comes from ChildColor.COAT instead of ManColor.PANTS.
        pants = true
        if (coatIndex == TSHIRT) {
            pants = randomisePants()
        }
        pantsColor = if (pants) colorHelper.randomInt(ManColor.PANTS) else colorHelper.randomInt(ChildColor.COAT)
        // Only the SHOE weight varies, from 0.01 at 5 degrees to 1 at 15. Shoe color comes from
        // the sneaker palette above 10 degrees and from the business shoe palette otherwise.
        pShoe[SHOE] = FloatUtils.map(myTemperature, 5f, 15f, 0.01f, 1f)
        shoeIndex = MathUtil.weightedIndex(pShoe)
        shoeColor = colorHelper.randomInt(if (myTemperature > 10) ManColor.SNEAKERS else ManColor.BUSINESS_SHOES)
    }

    /**
     * Skin, hair and umbrella are chosen before the role routine. randomiseHair reads skinTone, so
     * randomiseSkin must come first.
     */
    private fun randomiseBefore() {
        randomiseSkin()
        randomiseHair()
        randomiseUmbrella()
    }

    /**
     * Biker. The no-hat weight rises from 0 at 5 degrees to 1 at 25, against a fixed 1 for CUP and
     * 0.5 for MILITARY_HAT; at 15 degrees the weights are 0.5, 1 and 0.5. Coat, pants and an unset
     * hat color share one dark shade, shoes are SHOE2, and pants follow randomisePants.
     */
    private fun randomiseBiker() {
        pHat.fill(0f)
        pHat[0] = FloatUtils.map(myTemperature, 5f, 25f, 0f, 1f)
        pHat[CUP] = 1f
        pHat[MILITARY_HAT] = 0.5f
        hatIndex = MathUtil.weightedIndex(pHat)
        // hatColor is kept when it already holds a color; only -1 is replaced, here and in the
        // other role routines.
        if (hatColor == -1) {
            hatColor = 0x303030
        }
        pCoat.fill(0f)
        pCoat[SHIRT_LONG] = getCoatP(SHIRT_LONG)
        pCoat[TSHIRT] = getCoatP(TSHIRT)
        coatIndex = MathUtil.weightedIndex(pCoat)
        coatColor = 0x303030
        pants = randomisePants()
        pantsColor = 0x303030
        shoeIndex = SHOE2
        shoeColor = MathUtil.randomInt(ManColor.BUSINESS_SHOES)
    }

    /**
     * Fixed look: a striped t-shirt with collar, no pants, sneakers, and the summer hat nine times
     * in ten.
     */
    private fun randomiseBubba() {
        hatIndex = if (Random2.nextDouble() < 0.1) 0 else SUMMER_HAT
        coatIndex = TSHIRT
        val colorHelper = MathUtil
        coatColor = colorHelper.randomInt(ManColor.BUBBA_TSHIRT)
        shirtCollar = true
        stripedTShirt = true
        stripeColor = colorHelper.randomInt(ManColor.BUBBA_STRIPES)
        pants = false
        pantsColor = 0xeeeeee
        shoeIndex = SHOE
        shoeColor = colorHelper.randomInt(ManColor.SNEAKERS)
    }

    /**
     * Capitalist hat weights: HAT and CYLINDER each fall from 1 at 5 degrees to 0 at 25, while CAP
     * rises from 0 at -5 to 1 at 10. At 0 degrees that gives 0.75, 0.75 and about 0.33. Only COAT
     * gets a coat weight.
     */
    private fun randomiseCapitalist() {
        pHat.fill(0f)
        pHat[HAT] = FloatUtils.map(myTemperature, 5f, 25f, 1f, 0f)
        pHat[CYLINDER] = FloatUtils.map(myTemperature, 5f, 25f, 1f, 0f)
        pHat[CAP] = FloatUtils.map(myTemperature, -5f, 10f, 0f, 1f)
        hatIndex = MathUtil.weightedIndex(pHat)
        val colorHelper = MathUtil
        if (hatColor == -1) {
            hatColor = colorHelper.randomInt(ManColor.BUSINESS_HAT)
        }
        pCoat.fill(0f)
        pCoat[COAT] = getCoatP(COAT)
        coatIndex = MathUtil.weightedIndex(pCoat)
        coatColor = colorHelper.randomInt(ManColor.COAT)
        if (coatIndex == TSHIRT) {
            shirtCollar = Random2.nextDouble() < 0.5
            if (!shirtCollar) {
                tie = 0.5 < Random2.nextDouble()
            }
        }
        // Half the time a tie; otherwise a bow tie when the draw exceeds 0.1. shirtChest is
        // derived right here rather than left to randomiseAfter.
        if (Random2.nextDouble() < 0.5) {
            tie = true
        } else {
            bowTie = 0.1 < Random2.nextDouble()
        }
        shirtChest = tie || bowTie
        pants = true
        pantsColor = colorHelper.randomInt(ManColor.PANTS)
        shoeIndex = SHOE
        shoeColor = colorHelper.randomInt(ManColor.BUSINESS_SHOES)
    }

    /**
     * Bare arms (sleeves 0) never get gloves. Otherwise the chance falls from 1 at -5 degrees to 0
     * at 15, giving 0.5 at 5 degrees. This relies on sleeves, hatColor and coatColor already being
     * chosen.
     */
    private fun randomiseGloves() {
        gloves = 0
        if (sleeves != 0) {
            val p = FloatUtils.map(myTemperature, -5f, 15f, 1f, 0f)
            gloves = if (Random2.nextDouble() < p) 1 else 0
        }
        if (gloves != 0) {
            glovesColor = if (Random2.nextDouble() < 0.5) hatColor else coatColor
        }
    }

    /**
     * Hair color comes from ManColor.HAIR and is forced to 0 when skinTone is 0x555555. pHat
     * weighs HAIR at 0.9 against BALD at 0.1, and a bald head shows 'baldHair' half the time.
     * Beard and moustache each have a one in ten chance.
     */
    private fun randomiseHair() {
        hairColor = MathUtil.randomInt(ManColor.HAIR)
        if (skinTone == 0x555555) {
            hairColor = 0
        }
        pHat.fill(0f)
        pHat[HAIR] = 0.9f
        pHat[BALD] = 0.1f
        hairIndex = MathUtil.weightedIndex(pHat)
        if (hairIndex == BALD) {
            baldHair = Random2.nextDouble() < 0.5
        }
        haveBeard = Random2.nextDouble() < 0.1
        haveMoustache = Random2.nextDouble() < 0.1
        hairColor = MathUtil.randomInt(ManColor.HAIR)
        if (skinTone == 0x555555) {
            hairColor = 0
        }
    }

    /**
     * The weighted hat draw runs only while hatIndex is -1, so callers that set hatIndex first get
     * just a color. Weights are filled only for role 0; other roles keep all-zero weights. After
     * the draw, getNoHatP can still force no hat.
     */
    private fun randomiseHat() {
        if (hatIndex == -1) {
            pHat.fill(0f)
            // At 15 degrees, HAT and CUP each weigh 1/11 (about 0.09), and baseball cap, panama
            // and peaked hat each weigh 1/3, against a fixed 0.5 for MILITARY_HAT.
            if (gentleman.role == 0) {
                pHat[MILITARY_HAT] = 0.5f
                pHat[HAT] = FloatUtils.map(myTemperature, 5f, 16f, 1f, 0f)
                pHat[CAP] = FloatUtils.map(myTemperature, -5f, 10f, 0f, 1f)
                val bsp = FloatUtils.map(myTemperature, 10f, 25f, 0f, 1f)
                pHat[BASEBALL_CAP] = bsp
                pHat[PANAMA] = bsp
                pHat[PEAKED_HAT] = bsp
                pHat[SUMMER_HAT] = FloatUtils.map(myTemperature, 20f, 25f, 0f, 1f)
                pHat[CUP] = FloatUtils.map(myTemperature, 5f, 16f, 1f, 0f)
                pHat[USHANKA] = FloatUtils.map(myTemperature, -5f, 0f, 1f, 0f)
            }
            hatIndex = MathUtil.weightedIndex(pHat)
            if (Random2.nextDouble() < getNoHatP()) {
                hatIndex = 0
            }
        }
        // This local palette shadows the hatColor field. It starts at the baseball cap palette,
        // switches to business hats for cylinder, hat and cap, and to the ushanka palette for
        // ushanka and cup. A military hat uses business hats, or military colors one time in five.
        var hatColor = ManColor.BASEBALL_CAP
        if (hatIndex == CYLINDER || hatIndex == HAT || hatIndex == CAP) {
            hatColor = ManColor.BUSINESS_HAT
        } else if (hatIndex == MILITARY_HAT) {
            hatColor = ManColor.BUSINESS_HAT
            if (Random2.nextDouble() < 0.2) {
                hatColor = ManColor.MILITARY
            }
        } else if (hatIndex == USHANKA || hatIndex == CUP) {
            hatColor = ManColor.USHANKA
        }
        this.hatColor = MathUtil.randomInt(hatColor)
    }

    /**
     * The chance of wearing pants falls from 1 at 10 degrees to 0 at 30, so at 20 degrees it is
     * 0.5.
     */
    private fun randomisePants(): Boolean {
        val p = FloatUtils.map(myTemperature, 10f, 30f, 1f, 0f)
        return Random2.nextDouble() < p
    }

    /**
     * Long sleeves unless the coat is a t-shirt, which is short-sleeved four times in five and
     * sleeveless otherwise.
     */
    private fun randomiseSleeves() {
        sleeves = SLEEVE_LONG
        if (coatIndex == TSHIRT) {
            sleeves = if (Random2.nextDouble() < 0.2) 0 else SLEEVE_SHORT
        }
    }

    private fun randomiseSocks() {
        // && binds before ||, so socks are drawn for any SHOE, and for SHOE2 only without pants.
        // In every other case socks stays -1 and no sock is drawn.
        if (shoeIndex == SHOE || shoeIndex == SHOE2 && !pants) {
            socks = if (Random2.nextDouble() < 0.3) 1 else 0
            socksColor = MathUtil.randomInt(ManColor.SOCKS)
        }
    }

    /**
     * Soldier: one military color for coat, pants and an unset hat color, and the military hat
     * nine times in ten. Coat weights are as in randomiseAnyone, except that COAT is weighted and
     * JACKET and WINTER_JACKET stay at 0.
     */
    private fun randomiseSoldier() {
        val colorHelper = MathUtil
        val color = colorHelper.randomInt(ManColor.MILITARY)
        hatIndex = if (Random2.nextDouble() < 0.1) 0 else MILITARY_HAT
        if (hatColor == -1) {
            hatColor = color
        }
        pCoat.fill(0f)
        pCoat[COAT] = getCoatP(COAT)
        pCoat[SHIRT_LONG] = getCoatP(SHIRT_LONG)
        pCoat[TSHIRT] = getCoatP(TSHIRT) * 4
        coatIndex = MathUtil.weightedIndex(pCoat)
        coatColor = color
        if (coatIndex == TSHIRT) {
            shirtCollar = Random2.nextDouble() < 0.5
            if (!shirtCollar) {
                tie = 0.5 < Random2.nextDouble()
            }
        }
        pants = true
        pantsColor = color
        shoeIndex = SHOE
        shoeColor = colorHelper.randomInt(ManColor.BUSINESS_SHOES)
    }

    /**
     * Summer costume: one color shared by jacket, pants, shoes and an unset hat color. The hat is
     * HAT, PANAMA, CAP or SUMMER_HAT at equal weight unless getNoHatP removes it. A bow tie needs
     * a draw above 0.8; without one, the shirt collar shows.
     */
    private fun randomiseSummerCostume() {
        val colorHelper = MathUtil
        val color = colorHelper.randomInt(ManColor.SUMMER_COSTUME)
        pHat.fill(0f)
        pHat[HAT] = 1f
        pHat[PANAMA] = 1f
        pHat[CAP] = 1f
        pHat[SUMMER_HAT] = 1f
        val hatIndex = MathUtil.weightedIndex(pHat)
        val noHatP = getNoHatP()
        this.hatIndex = if (Random2.nextDouble().toFloat() < noHatP) 0 else hatIndex
        if (hatColor == -1) {
            hatColor = color
        }
        coatIndex = JACKET
        coatColor = color
        bowTie = 0.8 < Random2.nextDouble()
        bowTieColor = colorHelper.randomInt(ManColor.BOW_TIE)
        if (!bowTie) {
            shirtCollar = true
        }
        pants = true
        pantsColor = color
        shoeIndex = SHOE
        shoeColor = color
    }

    /**
     * Train engineer: always the military hat, with dark coat, pants and SHOE2 shoes. The coat is
     * chosen between long shirt and t-shirt by temperature, and pants by randomisePants.
     */
    private fun randomiseTrainEngineer() {
        hatIndex = MILITARY_HAT
        if (hatColor == -1) {
            hatColor = 0x303030
        }
        pCoat.fill(0f)
        pCoat[SHIRT_LONG] = getCoatP(SHIRT_LONG)
        pCoat[TSHIRT] = getCoatP(TSHIRT)
        coatIndex = MathUtil.weightedIndex(pCoat)
        coatColor = 0x303030
        pants = randomisePants()
        pantsColor = 0x303030
        shoeIndex = SHOE2
        shoeColor = 0x303030
    }

    private fun randomiseUmbrella() {
        umbrellaBackground = MathUtil.randomInt(ManColor.UMBRELLA)
    }

    /**
     * For roles without a whole-body skin: each container bone display is searched for every name
     * in SKINS, and any match is detached from its parent. Displays that are not containers are
     * left alone.
     */
    private fun removeSkins(armature: Armature) {
        for (bone in armature.bones) {
            val display = bone.display
            if (display is DisplayObjectContainer) {
                for (i in SKINS.indices) {
                    val skinDob = display.getChildByNameOrNull(SKINS[i])
                    if (skinDob != null) {
                        skinDob.parent?.removeChild(skinDob)
                    }
                }
            }
        }
    }

    /**
     * Bear, Moroz and Claus return right after their whole-body dressing. Every other role has the
     * skins removed and is dressed head, body, hands and legs, and the SitFront pose also sets its
     * PelvisFront bone.
     */
    override fun buildArmature(name: String): Armature {
        val armature = super.buildArmature(name)
        val role = gentleman.role
        if (role == Gentleman.BEAR) {
            addBear(armature)
            return armature
        }
        if (role == Gentleman.MOROZ) {
            addMoroz(armature)
            return armature
        }
        if (role == Gentleman.CLAUS) {
            addClaus(armature)
            return armature
        }
        removeSkins(armature)
        addHead(armature)
        addBody(armature)
        if (armature.name == "SitFront") {
            addPelvisFront(armature)
        }
        addHands(armature)
        addLegs(armature)
        return armature
    }

    /**
     * Moroz gets the 'moroz' piece on the umbrella bone instead of the usual ManBody umbrella
     * content.
     */
    override fun doCreateUmbrellaContent(bone: Bone, display: DisplayObjectContainer?) {
        val moroz = gentleman.role == Gentleman.MOROZ
        if (moroz) {
            bone.addDob(display, "moroz")
        }
        if (!moroz) {
            super.doCreateUmbrellaContent(bone, display)
        }
    }

    /**
     * The HAND_DOWN behavior always uses the HandDown bone; otherwise the hand on the side
     * returned by getPrimaryHandSide is used.
     */
    override fun getPrimaryHandName(armature: Armature): String {
        return if (primaryHandBehavior == HAND_DOWN) "HandDown" else "Hand" + getPrimaryHandSide(armature)
    }

    /**
     * Profile and Front hold the umbrella in the primary hand. Other armatures use the hand
     * opposite the primary side, and that side is taken from currentArmature, which checkNotNull
     * requires to be set and throws IllegalStateException otherwise.
     */
    override fun getUmbrellaSideHandName(armature: Armature): String {
        return if (armature.name == "Profile" || armature.name == "Front") {
            getPrimaryHandName(armature)
        } else {
            "Hand" + if (getPrimaryHandSide(checkNotNull(currentArmature)) == "Left") "Right" else "Left"
        }
    }

    /**
     * Stores the temperature first. Bear, Moroz and Claus then stop, since their look is settled
     * in buildArmature, and addBear still reads the temperature stored here. Other roles go
     * through randomiseBefore, one role routine, then randomiseAfter.
     */
    override fun randomise() {
        myTemperature = gentleman.weather.feelsLikeTemperature.safeValue
        val role = gentleman.role
        if (role == Gentleman.BEAR || role == Gentleman.MOROZ || role == Gentleman.CLAUS) {
            return
        }
        randomiseBefore()
        val role2 = gentleman.role
        if (role2 == Gentleman.CAPITALIST) {
            randomiseCapitalist()
        } else if (role2 == Gentleman.SOLDIER) {
            randomiseSoldier()
        } else if (role2 == Gentleman.BUBBA) {
            randomiseBubba()
        } else if (role2 == Gentleman.SUMMER_COSTUME) {
            randomiseSummerCostume()
        } else if (role2 == Gentleman.BIKER) {
            randomiseBiker()
        } else if (role2 == Gentleman.TRAIN_ENGINEER) {
            randomiseTrainEngineer()
        } else {
            randomiseAnyone()
        }
        randomiseAfter()
    }

    companion object {
        /**
         * Number of posture styles for Gentlemen in SitFront pose.
         */
        const val SIT_FRONT_POSTURE_COUNT = 9

        /**
         * Index of the SitFront posture in which the gentleman holds a newspaper.
         */
        const val SIT_FRONT_POSTURE_NEWSPAPER_INDEX = 5

        /**
         * Name in animation for claus skin
         */
        const val CLAUS_SKIN = "claus"

        /**
         * Name in animation for bear skin
         */
        const val BEAR_SKIN = "bear"

        /**
         * Name in animation for moroz skin
         */
        const val MOROZ_SKIN = "moroz"

        /**
         * Whole-body skin names that removeSkins strips from ordinary armatures.
         */
        private val SKINS = arrayOf(BEAR_SKIN, MOROZ_SKIN, CLAUS_SKIN)

        private val BEAR_HAT_SHIFT = MutablePoint(-5.25f, -3.5874999f)

        private val HAIR: Int
        private var HAIR_COUNT = 0
        private val CUP: Int
        private val HAT: Int
        private val CAP: Int
        private val USHANKA: Int
        private val BASEBALL_CAP: Int
        private val CYLINDER: Int
        private val PANAMA: Int
        private val MILITARY_HAT: Int
        private val PEAKED_HAT: Int
        val SUMMER_HAT: Int
        private var HAT_COUNT: Int = 1
        private val BALD: Int
        /**
         * Indexed by hatIndex: 0 'no' for no hat, then CUP 1 'cup' through SUMMER_HAT 10
         * 'summerHat'.
         */
        private val HAT_NAMES = arrayOf("no", "cup", "cap", "hat", "ushanka", "baseballHat", "cylinder", "panama", "militaryHat", "peakedHat", "summerHat")
        var SLEEVE_SHORT: Int
        var SLEEVE_LONG: Int
        private val TSHIRT: Int
        private val JACKET: Int
        private val COAT: Int
        private val WINTER_JACKET: Int
        private var COAT_COUNT = 0

        val DIPLOMAT: Int
        val PORTFEL: Int
        val VIOLIN: Int
        /**
         * Starts at 1, so item index 0 stays free for the empty hand used by handItemRandomiser.
         */
        private var HAND_ITEM_COUNT = 1

        private val BOOT: Int
        private val SHOE: Int
        private val SHOE2: Int
        private var SHOE_COUNT = 0

        private val SHIRT_LONG: Int

        /**
         * Resulting values: HAIR 0 and BALD 1; CUP 1, CAP 2, HAT 3, USHANKA 4, BASEBALL_CAP 5,
         * CYLINDER 6, PANAMA 7, MILITARY_HAT 8, PEAKED_HAT 9 and SUMMER_HAT 10, with HAT_COUNT
         * ending at 11. Reordering these lines changes the indexes and breaks the match with
         * HAT_NAMES.
         */
        init {
            // Hair and hat indexes share the pHat weights, hats start after "no" hat
            HAIR = HAIR_COUNT++
            BALD = HAIR_COUNT++
            CUP = HAT_COUNT++
            CAP = HAT_COUNT++
            HAT = HAT_COUNT++
            USHANKA = HAT_COUNT++
            BASEBALL_CAP = HAT_COUNT++
            CYLINDER = HAT_COUNT++
            PANAMA = HAT_COUNT++
            MILITARY_HAT = HAT_COUNT++
            PEAKED_HAT = HAT_COUNT++
            SUMMER_HAT = HAT_COUNT++
            SLEEVE_LONG = 1
            SLEEVE_SHORT = 2
            // Coats run TSHIRT 0, SHIRT_LONG 1, JACKET 2, COAT 3 and WINTER_JACKET 4; hand items
            // DIPLOMAT 1, PORTFEL 2 and VIOLIN 3; shoes BOOT 0, SHOE 1 and SHOE2 2. The final
            // counts size pCoat and pShoe in every instance.
            TSHIRT = COAT_COUNT++
            SHIRT_LONG = COAT_COUNT++
            JACKET = COAT_COUNT++
            COAT = COAT_COUNT++
            WINTER_JACKET = COAT_COUNT++
            DIPLOMAT = HAND_ITEM_COUNT++
            PORTFEL = HAND_ITEM_COUNT++
            VIOLIN = HAND_ITEM_COUNT++
            BOOT = SHOE_COUNT++
            SHOE = SHOE_COUNT++
            SHOE2 = SHOE_COUNT++
        }
    }
}
