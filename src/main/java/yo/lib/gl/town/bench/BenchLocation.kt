/*
 * Lets a street treat a bench seat as a gate, placed at the seat's x and the bench's z. Entering
 * runs the bench's sitting script for the man who reserved the seat.
 */
package yo.lib.gl.town.bench

import app.bridge.Callback2
import rs.lib.mp.script.Script
import rs.lib.mp.script.ScriptStartTask
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.street.GateLocation
import yo.lib.gl.town.street.Street

class BenchLocation(road: Street?, seat: BenchSeat): GateLocation() {
    var seat = seat

    init {
        this.road = road
        this.x = seat.x
        this.z = seat.bench.z
    }

    override fun createEnterScript(man: Man): Script {
        // bench.enter needs seat.man to be set (reserved) when the task runs, or checkNotNull
        // throws.
        return ScriptStartTask(Callback2 {
            this@BenchLocation.seat.bench.enter(this@BenchLocation.seat)
        })
    }

    override fun selected(man: Man) {
        var seat = this@BenchLocation.seat
        // Entering again is skipped when this same man already occupies the seat.
        if (seat.man == man && seat.occupied) {
            return
        }
        this@BenchLocation.seat.bench.enter(seat)
    }
}
