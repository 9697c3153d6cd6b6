/*
 * Builds and colours cat armatures. A style gives a fur colour and an optional stripe colour,
 * where -1 means no stripe. buildArmature mirrors each armature and then paints it: the profile
 * armature joint by joint, and the two sitting poses as one body and one stripe. The colours are
 * applied only in buildArmature, so randomise or setStyle affects armatures built after the call,
 * and until one of them runs the colour is 0 and the stripe colour is 0.
 */
package yo.lib.gl.town.cat

import random.MathUtil
import dragonBones.Armature
import dragonBones.ArmatureFactory
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.gl.creature.CreatureBody

class CatBody(cat: Cat, armatureFactory: ArmatureFactory) : CreatureBody(cat, armatureFactory) {
    private var color = 0
    private var stripeColor = 0

    private fun updateProfile(armature: Armature) {
        updateProfileJoint(armature, "Head")
        updateProfileJoint(armature, "Body")
        updateProfileJoint(armature, "Tail")
        updateProfileJoint(armature, "L11")
        updateProfileJoint(armature, "L12")
        updateProfileJoint(armature, "L13")
        updateProfileJoint(armature, "L14")
        updateProfileJoint(armature, "L21")
        updateProfileJoint(armature, "L22")
        updateProfileJoint(armature, "L23")
        updateProfileJoint(armature, "L24")
        updateProfileJoint(armature, "L31")
        updateProfileJoint(armature, "L32")
        updateProfileJoint(armature, "L33")
        updateProfileJoint(armature, "L41")
        updateProfileJoint(armature, "L42")
        updateProfileJoint(armature, "L43")
    }

    /**
     * Paints one joint. A joint that is a container has its "body" child painted if it has one, or
     * else the container itself, and its "stripe" child, if present, is hidden for stripe colour
     * -1 or else painted. A joint that is not a container is painted as a whole.
     */
    private fun updateProfileJoint(armature: Armature, jointName: String) {
        val display = armature.findBone(jointName).display as DisplayObject
        var joint: DisplayObject = display
        if (display is DisplayObjectContainer) {
            // body box and stripe box
            val jointContainer = display
            joint = jointContainer.getChildByNameOrNull("body") ?: joint
            val stripe = jointContainer.getChildByNameOrNull("stripe")
            if (stripe != null) {
                stripe.isVisible = stripeColor != -1
                if (stripe.isVisible) {
                    stripe.setColor(stripeColor)
                }
            }
        }
        joint.setColor(color)
    }

    private fun updateStaticPose(armature: Armature) {
        val bodyBone = armature.findBone("body")
        val body = bodyBone.display as DisplayObject
        val stripeBone = armature.findBone("stripe")
        val stripe = stripeBone.display as DisplayObject
        body.setColor(color)
        // The stripe bone is hidden when there is no stripe colour, as for the white and black
        // styles.
        stripeBone.isVisible = stripeColor != -1
        if (stripeBone.isVisible) stripe.setColor(stripeColor)
    }

    override fun buildArmature(name: String): Armature {

        val armature = armatureFactory.buildArmature(name)
        val armatureContainer = armature.display
        // Flips every armature horizontally, whatever its name.
        armatureContainer.scaleX *= -1
        // Armatures with other names are only flipped and keep their built colours.
        when (name) {
            "Profile" -> updateProfile(armature)
            "SitDown", "SitUp" -> updateStaticPose(armature)
        }
        return armature
    }

    fun randomise() {
        val style = MathUtil.randomElement(styles)
        color = style.color
        stripeColor = style.stripeColor
    }

    fun setStyle(number: Int) {
        // An index outside 0..4 throws.
        val style = styles[number]
        color = style.color
        stripeColor = style.stripeColor
    }

    companion object {
        const val SITUP = "SitUp"
        const val SITDOWN = "SitDown"
        /**
         * Each constant takes the running count and then increments it, so RED=0, GRAY=1,
         * LIGHT_GRAY=2, WHITE=3 and BLACK=4, which match the positions in styles.
         */
        private var STYLE_COUNT = 0
        val RED = STYLE_COUNT++
        @JvmField
        val GRAY = STYLE_COUNT++
        private val LIGHT_GRAY = STYLE_COUNT++
        val WHITE = STYLE_COUNT++
        @JvmField
        val BLACK = STYLE_COUNT++
        private val styles by lazy { arrayOf(CatStyle(0xD59A56, 0xC9772D), CatStyle(0x8A8A8A, 0x707070), CatStyle(0xDDDDDD, 0xAAAAAA), CatStyle(0xEEEEEE), CatStyle(0x303030)) }
    }
}
