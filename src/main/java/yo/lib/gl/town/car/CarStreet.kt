/*
 * A street holding lanes; a null lanes argument leaves the lateinit field unset, so reading it
 * throws.
 */
package yo.lib.gl.town.car

import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetLane

class CarStreet(x: Float, y: Float, width: Float, height: Float, lanes: Array<StreetLane>?) : Street(x, y, width, height) {
    lateinit var lanes: Array<StreetLane>

    init {
        if (lanes != null) {
            this.lanes = lanes
        }
    }
}
