package yo.lib.gl.town.man

import yo.lib.gl.creature.CreatureScript

/**
 * Base for scripts that drive a Man, keeping it typed as Man for subclasses.
 */
open class ManScript(man: Man) : CreatureScript(man) {
    @JvmField
    var man: Man

    init {
        this.man = man
    }

}
