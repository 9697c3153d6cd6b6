/*
 * Links a bench part to a street: arriving men get a seat wrapped as a bench location on that
 * street, and leaving men are sent off along a newly built street route. The inherited exit
 * handler is set in init, so exit runs whenever the base class calls that handler.
 */
package yo.lib.gl.town.bench

import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManRouteScript
import yo.lib.gl.town.man.ManStreetRouter
import yo.lib.gl.town.street.MenController
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetLife
import yo.lib.gl.town.street.StreetLocation

class StreetBenchPart(private val streetLife: StreetLife, private val street: Street, name: String, seatWidth: Float, benchMaxLength: Int) : BenchPart(name, seatWidth, benchMaxLength) {
    init {
        this.exitHandler = object : BenchPart.ExitHandler {
            override fun onExit(seat: BenchSeat, man: Man) {
                exit(seat, man)
            }
        }
    }

    /**
     * Puts the man back at worldY 0 and picks a random finish. It then builds a route from a
     * street point at his current x and a random z. The bench location is inserted at index 0 so
     * the route script starts from the seat.
     */
    private fun exit(seat: BenchSeat, man: Man) {
        val menController = streetLife.menController
        man.worldY = 0f
        val from = BenchLocation(street, seat)
        val finish = menController.randomiseRouteFinish(man, from)
        val start = StreetLocation()
        start.road = street
        start.x = man.x
        start.z = street.randomiseZ()
        val route = menController.router.buildRoute(start, finish)
        route.add(0, from)
        man.runScript(ManRouteScript(man, route))
    }

    /**
     * Returns null when reserveSeat yields no seat.
     */
    fun randomizeEntranceLocation(man: Man): BenchLocation? {
        val seat = reserveSeat(man) ?: return null
        return BenchLocation(this.street, seat)
    }
}
