/*
 * Maps an armature name to a new creature built on the given street context, with one fresh
 * instance per call.
 */
package yo.lib.gl.town.man

import yo.lib.gl.creature.Creature
import yo.lib.gl.town.cat.Cat
import yo.lib.gl.town.creature.StreetCreatureContext
import yo.lib.gl.town.dog.Dog
import yo.lib.gl.town.man.moroz.Moroz

/**
 * Creates the street creatures of the classic town by their armature name.
 */
object ClassicCreatureFactory {
    @JvmStatic
    fun create(context: StreetCreatureContext, name: String): Creature {
        // The match is exact and case-sensitive, and any other name throws
        // IllegalArgumentException instead of returning null.
        return when (name) {
            "gentleman" -> Gentleman(context)
            "woman" -> Woman(context)
            "boy" -> Boy(context)
            "girl" -> Girl(context)
            "moroz" -> Moroz(context)
            "dog" -> Dog(context)
            "cat" -> Cat(context)
            else -> throw IllegalArgumentException("unknown creature name=$name")
        }
    }
}
