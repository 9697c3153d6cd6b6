/*
 * A street location at a house door. Its x and depth come from the door's entrance screen point,
 * its busy flag is mirrored onto the door, and spawning is delegated to a handler.
 */
package yo.lib.gl.town.street

import yo.lib.gl.town.car.CarStreet
import yo.lib.gl.town.house.Door
import yo.lib.gl.town.man.Man

open class DoorLocation(streetLife: StreetLife, var door: Door, id: String?) : GateLocation() {

    @JvmField
    var carStreet: CarStreet? = null
    /**
     * Must be set before spawn() is called.
     */
    lateinit var spawnHandler: SpawnHandler

    init {
        this.id = id
        x = door.enterScreenPoint.x
        z = streetLife.view.projector.toZ(door.enterScreenPoint.y)
    }

    override fun isBusy(): Boolean {
        return super.isBusy()
    }

    override fun selected(man: Man) {
        door.spawnMan(man)
        setBusy(true)
    }

    override fun setBusy(b: Boolean) {
        super.setBusy(b)
        door.isBusy = b
    }

    override fun spawn(man: Man) {
        spawnHandler.handleSpawn(this, man)
    }

    interface SpawnHandler {
        fun handleSpawn(location: DoorLocation, man: Man)
    }
}
