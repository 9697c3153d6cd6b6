package yo.lib.gl.town.train

import rs.lib.mp.pixi.DisplayObject
import yo.lib.gl.town.vehicle.Vehicle
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * One van of a train: a locomotive, a carriage or a goods van. attachX is the distance from the
 * van's origin to the coupling where the next van is attached.
 */
abstract class Van(@JvmField val train: Train, landscapeView: LandscapeView, dob: DisplayObject) : Vehicle(landscapeView, dob) {
    var attachX = 0f

    open fun randomise() {}
}
