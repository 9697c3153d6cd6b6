/*
 * A door location on a street, placed at the door's entry screen x and the street's z2 depth. It
 * builds StreetDoorScript wrappers for entering and leaving, and it sends spawned men along a
 * route built by the men controller.
 */
package yo.lib.gl.town.street

import rs.lib.mp.script.Script
import yo.lib.gl.town.car.CarStreet
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManRouteScript

class StreetDoorLocation(streetLife: StreetLife, door: Door, id: String, street: Street, carStreet: CarStreet?) : DoorLocation(streetLife, door, id) {

    init {
        road = street
        this.carStreet = carStreet
        x = door.enterScreenPoint.x
        z = street.z2
    }

    override fun createEnterScript(man: Man): Script {
        man.direction = 3
        var script = StreetDoorScript(this, man)
        // When entering, the door script's z2 is the man's current depth.
        script.doorScript.z2 = man.worldZ
        return script
    }

    override fun createExitScript(man: Man, z: Float): Script {
        man.isOutside = false
        val script = StreetDoorScript(this, man)
        var z = z
        // A NaN z means no depth was requested, so a random depth on the street is picked. The
        // cast holds because init assigns a Street to road.
        if (z.isNaN()) {
            z = (road as Street).randomiseZ()
        }
        script.doorScript.z2 = z
        return script
    }

    override fun spawn(man: Man) {
        var menController = man.streetLife.menController
        // A finish location is chosen first, then a route from this door to it, which the man runs
        // as a script.
        var finalLocation = menController.randomiseRouteFinish(man, this)
        var route = menController.router.buildRoute(this, finalLocation)
        man.runScript(ManRouteScript(man, route))
    }

}
