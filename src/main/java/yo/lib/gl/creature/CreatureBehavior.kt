/*
 * Base type for scripts that drive a creature, keeping a typed reference to it.
 */
package yo.lib.gl.creature

import rs.lib.mp.gl.actor.Actor2dScript

abstract class CreatureBehavior(@JvmField var creature: Creature) : Actor2dScript(creature) {

}
