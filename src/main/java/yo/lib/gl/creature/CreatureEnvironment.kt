/*
 * Shared context that creature code reads: landscape, its view, current weather and an armature
 * factory registry that must be assigned before it is read.
 */
package yo.lib.gl.creature

import rs.lib.gl.dragonBones.ArmatureFactoryRegistry
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.weather.MomentWeather

abstract class CreatureEnvironment {
    var landscape: Landscape? = null
    var landscapeView: LandscapeView? = null
    var weather: MomentWeather? = null
    lateinit var armatureFactoryCollection: ArmatureFactoryRegistry
}
