/*
 * Builds dog armatures and mirrors each one horizontally. For the "Profile" armature it also tints
 * the body bone and twelve leg bones with the dog's colour. The colour is normally chosen once by
 * randomise. If the profile is built while the colour is still -1, that -1 is what gets passed to
 * the tint.
 */
package yo.lib.gl.town.dog

import dragonBones.Armature
import dragonBones.ArmatureFactory
import random.MathUtil
import rs.lib.mp.pixi.DisplayObject
import yo.lib.gl.creature.CreatureBody

class DogBody(dog: Dog, armatureFactory: ArmatureFactory): CreatureBody(dog, armatureFactory) {
    companion object {
        const val SIT = "Sit"
        private val WHITE = 0
        private val BLACK = 1
        private var STYLE_COUNT = 2
        /**
         * Created lazily on first access; randomise picks one entry at random and uses its colour.
         */
        private val styles: Array<DogStyle> by lazy {
            val list = ArrayList<DogStyle>()
            list.add(DogStyle(0xeeeeee))
            list.add(DogStyle(0x303030))
            list.toTypedArray()

        }
    }

    @JvmField
    var color = -1
    private fun updateProfile(armature: Armature) {
        updateProfileJoint(armature, "BodyAll")
        this.updateProfileJoint(armature, "L11")
        this.updateProfileJoint(armature, "L12")
        this.updateProfileJoint(armature, "L13")
        this.updateProfileJoint(armature, "L21")
        this.updateProfileJoint(armature, "L22")
        this.updateProfileJoint(armature, "L23")
        this.updateProfileJoint(armature, "L31")
        this.updateProfileJoint(armature, "L32")
        this.updateProfileJoint(armature, "L33")
        this.updateProfileJoint(armature, "L41")
        this.updateProfileJoint(armature, "L42")
        this.updateProfileJoint(armature, "L43")
    }

    private fun updateProfileJoint(armature: Armature, name: String) {
        // Throws if the bone's display is not a DisplayObject.
        val jointDob = armature.findBone(name).getDisplay() as DisplayObject
        jointDob.setColorLight(this.color)
    }

    override fun buildArmature(name: String):Armature {
        val armature = armatureFactory.buildArmature(name)
        val display = armature.getDisplay()
        // Negating scaleX mirrors the art. This runs on every build, so every armature from this
        // body is flipped the same way.
        display.scaleX = display.scaleX * -1
        if (name == "Profile") {
            updateProfile(armature)
        }
        return armature
    }

    fun randomise() {
        if (this.color == -1) {
            this.color = MathUtil.randomElement(styles).color
        }
    }
}
