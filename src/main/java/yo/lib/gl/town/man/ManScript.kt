/*
 * Base class for man scripts that keeps the man in a Man-typed field.
 */
package yo.lib.gl.town.man

import yo.lib.gl.creature.CreatureBehavior

open class ManScript(man: Man) : CreatureBehavior(man) {
    @JvmField
    var man: Man

    init {
        this.man = man
    }

}
