package yo.lib.gl.town.man

import rand.Random2
import yo.lib.gl.town.creature.StreetCreatureContext

/**
 * Creates street men by name, or by type: the type is kept in Man.type and picks the kinds that
 * may appear (TYPE_ANY also children, TYPE_ADULT and TYPE_PASSENGER grown-ups only).
 */
class ClassicManFactory(private val context: StreetCreatureContext) {

    fun createMan(name: String): Man {
        val man = ClassicCreatureFactory.create(context, name) as Man
        // The men's art is drawn at SYMBOL_SCALE of the landscape (as BikesController sets for its riders).
        man.vectorScale = context.streetLife.vectorScale * Man.SYMBOL_SCALE
        return man
    }

    fun createForType(type: Int): Man {
        val n = Random2.nextFloat()
        val name = if (type == TYPE_ANY) {
            when {
                n < 0.45f -> "gentleman"
                n < 0.9f -> "woman"
                n < 0.95f -> "boy"
                else -> "girl"
            }
        } else {
            if (n < 0.5f) "gentleman" else "woman"
        }
        val man = createMan(name)
        man.type = type
        return man
    }

    companion object {
        const val TYPE_ANY = 1
        const val TYPE_ADULT = 3
        const val TYPE_PASSENGER = 6

        @JvmStatic
        fun isOfType(man: Man, type: Int): Boolean {
            return man.type == type
        }
    }
}
