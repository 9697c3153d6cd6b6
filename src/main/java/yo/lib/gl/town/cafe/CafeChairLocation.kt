/*
 * Defines a cafe seat that street life treats as a gate location. It carries the man's on-screen
 * seat position and hands out scripts that walk a man in to sit or back out to the street.
 */
package yo.lib.gl.town.cafe

import rs.lib.mp.script.Script
import log.Log2
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.street.GateLocation
import yo.lib.gl.town.street.Street

class CafeChairLocation(id: String, street: Street, x: Float, z: Float, @JvmField var seatX: Float, @JvmField var seatY: Float, direction: Int) : GateLocation() {
    @JvmField
    var cafe: Cafe? = null
    @JvmField
    var man: Man? = null
    @JvmField
    var table: CafeTable? = null

    init {
        this.id = id
        this.direction = direction
        this.x = x
        this.z = z
        road = street
    }

    /**
     * Code 3 makes the entrance script walk in and sit, and code 4 makes it walk back out.
     */
    override fun createEnterScript(man: Man): Script {
        return ManCafeEntranceScript(man, this, 3)
    }

    override fun createExitScript(man: Man, targetX: Float): Script {
        return ManCafeEntranceScript(man, this, 4)
    }

    /**
     * Places the man straight on the seat without walking and starts the sitting script. An
     * already busy chair is only logged, not refused.
     */
    override fun selected(man: Man) {
        if (isBusy()) {
            Log2.i("CafeChairLocation.add(), chair is busy, id=" + id)
        }
        man.direction = direction
        man.worldZ = z
        man.screenX = seatX
        man.screenY = seatY
        man.runScript(ManCafeScript(man, this))
        setBusy(true)
        man.bigThreat = true
        man.isOutside = true
        man.canDragUp = false
    }
}
