/*
 * Builds a creature environment from a street life, copying its view, landscape and armature
 * factories; it throws if the factories are null.
 */
package yo.lib.gl.town.creature

import yo.lib.gl.creature.CreatureEnvironment
import yo.lib.gl.town.street.StreetLife

class StreetCreatureContext(val streetLife: StreetLife) : CreatureEnvironment() {
    init{
        landscapeView = streetLife.view
        landscape = streetLife.landscape
        this.armatureFactoryCollection = checkNotNull(streetLife.armatureFactoryCollection)
    }
}
