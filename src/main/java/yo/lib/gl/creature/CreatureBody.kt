/*
 * Base armature controller for a creature: it attaches to the creature's container, names that
 * container "body" and stores the armature factory. It also defines string keys for animations and
 * view sides, plus YES/NO/UNDEF ints for three-state values.
 */
package yo.lib.gl.creature

import dragonBones.ArmatureFactory
import rs.lib.gl.dragonBones.ArmatureController
import rs.lib.mp.color.Hsl as HslColor

abstract class CreatureBody(creature: Creature, armatureFactory: ArmatureFactory) :
  ArmatureController(creature.container) {
    companion object {
        const val YES = 1
        const val NO = 0
        const val UNDEF = -1
        const val DEFAULT_ANIMATION = "default"
        const val WALK_ANIMATION = "walk"
        const val SIT_FRONT = "SitFront"
        const val FRONT = "Front"
        const val BACK = "Back"
        const val PROFILE = "Profile"
    }

    /**
     * Skin name
     */
    var skin: String? = null
    @JvmField
    protected var tempHsl = HslColor()

    init {
        this.armatureFactory = armatureFactory
        creature.container.name = "body"
    }
}
