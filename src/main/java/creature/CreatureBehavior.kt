/*
 * Script base that gives behaviors short access to the creature's content and body controller.
 */
package creature

import rs.lib.mp.gl.actor.Actor2dScript

abstract class CreatureBehavior(@JvmField var creature: Creature): Actor2dScript(creature) {
    val content get() = creature.content

    val body get() = creature.bodyCon
}
