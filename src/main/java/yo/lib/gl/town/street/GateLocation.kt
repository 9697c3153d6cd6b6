package yo.lib.gl.town.street

import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.script.Script

import yo.lib.gl.town.man.Man

open class GateLocation : StreetLocation() {
    private var isBusy = false

    /**
     * temp point for internal calculations
     */
    protected var tempPoint = MutablePoint()
    open fun isBusy(): Boolean {
        return isBusy
    }

    open fun setBusy(b: Boolean) {
        isBusy = b
    }

    open fun spawn(man: Man) {}
    open fun selected(man: Man) {}

    /**
     * create exit script
     *
     * @return script or null if we can't create one
     */
    open fun createExitScript(man: Man, targetX: Float): Script? {
        return null
    }
}
