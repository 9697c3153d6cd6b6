/*
 * Script base that keeps its actor cast to Car for subclasses.
 */
package yo.lib.gl.town.car

import rs.lib.mp.gl.actor.Actor2dScript

open class CarScript(car: Car) : Actor2dScript(car) {
    var car: Car
        protected set

    init {
        this.car = actor as Car
    }
}
