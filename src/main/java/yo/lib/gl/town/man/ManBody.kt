package yo.lib.gl.town.man

import dragonBones.Armature
import dragonBones.ArmatureFactory
import dragonBones.Bone
import rand.Random2
import random.MathUtil
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.gl.creature.CreatureBody

/**
 * The body of a street man: the colours and garments its subclasses dress each armature with, the
 * primary hand and the umbrella that the man opens in rain.
 */
abstract class ManBody(@JvmField val man: Man, armatureFactory: ArmatureFactory) : CreatureBody(man, armatureFactory) {
    @JvmField
    var skinTone = 0xffffff

    /**
     * Colour of the arm skin where gloves may replace it
     */
    @JvmField
    protected var skinColor = 0xffffff
    @JvmField
    var hairColor = 0x222222
    @JvmField
    var coatColor = 0xffffff
    @JvmField
    var shirtColor = 0xffffff
    @JvmField
    var shoeColor = 0x222222

    /**
     * -1 while no hat colour is chosen
     */
    @JvmField
    var hatColor = -1

    /**
     * 0 means no hat; each body has its own hat indices
     */
    @JvmField
    var hatIndex = 0
    @JvmField
    var glasses = 0
    @JvmField
    var medMask = false
    @JvmField
    var backpack = false

    private var helmet = false
    @JvmField
    var helmetVisor = false
    @JvmField
    var helmetGlass = false

    /**
     * HAND_MOTION, HAND_DOWN or a body's own behaviour; -1 while not chosen
     */
    @JvmField
    var primaryHandBehavior = -1

    /**
     * "Left" or "Right"
     */
    @JvmField
    var primaryHandSide = "Right"

    @JvmField
    var sitFrontPostureCount = 1

    /**
     * The SitFront posture that holds a newspaper, -1 when the body has none
     */
    @JvmField
    var sitFrontPostureNewspaperIndex = -1

    /**
     * Whether the current sitting posture holds a newspaper
     */
    var newspaper = false
        private set
    private var sitFrontPosture = 0

    @JvmField
    var umbrellaBackground = 0x222222
    @JvmField
    var umbrellaForeground = 0xffffff
    @JvmField
    var umbrellaStyle = "plain"

    val hasHelmet: Boolean
        get() = helmet

    fun hasHelmet(): Boolean = helmet

    fun selectHelmet() {
        helmet = true
    }

    protected fun addHelmet(head: Bone) {
        head.addWithColor("helmet", if (hatColor == -1) 0xffffff else hatColor)
        if (helmetVisor) head.addDobOrNull("helmetVisor")
        if (helmetGlass) head.addDobOrNull("helmetGlass")
    }

    protected fun randomiseSkin() {
        skinTone = MathUtil.randomInt(ManColor.SKIN)
    }

    protected fun randomiseGlasses() {
        val n = Random2.nextFloat()
        glasses = if (n < 0.1f) GLASSES else if (n < 0.15f) SUN_GLASSES else 0
    }

    protected fun randomiseMedMask() {
        medMask = Random2.nextFloat() < 0.02f
    }

    /**
     * The side of the primary hand that this armature has; an armature that lacks the bone of the
     * chosen side uses the other side.
     */
    fun getPrimaryHandSide(armature: Armature): String {
        if (armature.findBoneOrNull("Hand$primaryHandSide") != null) return primaryHandSide
        val other = if (primaryHandSide == "Left") "Right" else "Left"
        return if (armature.findBoneOrNull("Hand$other") != null) other else primaryHandSide
    }

    open fun getPrimaryHandName(armature: Armature): String {
        return "Hand" + getPrimaryHandSide(armature)
    }

    open fun getUmbrellaSideHandName(armature: Armature): String {
        return getPrimaryHandName(armature)
    }

    /**
     * Fills the umbrella bone with the canopy of umbrellaStyle, tinted with the umbrella colours.
     */
    protected open fun doCreateUmbrellaContent(bone: Bone, display: DisplayObjectContainer?) {
        bone.addWithColor("umbrella_$umbrellaStyle", umbrellaBackground)
        bone.addDobOrNull("umbrella_${umbrellaStyle}_fg")?.setColor(umbrellaForeground)
    }

    /**
     * Shows the umbrella while the man holds it; the hand that holds it is hidden then.
     */
    fun reflectUmbrellaState() {
        val armature = currentArmature ?: return
        val umbrella = armature.findBoneOrNull("Umbrella") ?: return
        val on = man.isUmbrellaSelected && man.canHoldUmbrella
        umbrella.isVisible = on
        val handUmbrella = armature.findBoneOrNull("HandUmbrella")
        if (handUmbrella != null) handUmbrella.isVisible = on
        val side = armature.findBoneOrNull(getUmbrellaSideHandName(armature))
        if (side != null && side !== handUmbrella) {
            // The umbrella hand replaces the hand on its side while the umbrella is open; closed, a
            // side hand stays hidden where the body chose one that does not swing (HandDown or
            // HandBabyCarriage shows then), and shows where it swings or none was chosen (a boy's).
            side.isVisible = !on && (primaryHandBehavior <= HAND_MOTION || side.name != "Hand" + getPrimaryHandSide(armature))
        }
    }

    /**
     * Picks a SitFront posture; with newspaper set, the body's newspaper posture when it has one.
     */
    fun randomiseSitPosture(newspaper: Boolean) {
        var posture = (Random2.nextFloat() * sitFrontPostureCount).toInt()
        if (sitFrontPostureNewspaperIndex != -1) {
            if (newspaper) {
                posture = sitFrontPostureNewspaperIndex
            } else if (posture == sitFrontPostureNewspaperIndex && sitFrontPostureCount > 1) {
                posture = (posture + 1) % sitFrontPostureCount
            }
        }
        sitFrontPosture = posture
        this.newspaper = posture == sitFrontPostureNewspaperIndex
        val armature = selectArmature(SIT_FRONT) ?: return
        armature.animation.gotoAndStop("posture" + (posture + 1))
    }

    override fun buildArmature(name: String): Armature {
        val armature = armatureFactory.buildArmature(name)
        val umbrella = armature.findBoneOrNull("Umbrella")
        if (umbrella != null) {
            doCreateUmbrellaContent(umbrella, umbrella.display as? DisplayObjectContainer)
        }
        return armature
    }

    override fun doAfterArmatureChange() {
        reflectUmbrellaState()
    }

    open fun randomise() {
        primaryHandSide = if (Random2.nextFloat() < 0.5f) "Left" else "Right"
    }

    companion object {
        const val HAND_MOTION = 0
        const val HAND_DOWN = 1
        const val GLASSES = 1
        const val SUN_GLASSES = 2
    }
}
