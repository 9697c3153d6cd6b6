/*
 * Motorbike is a street vehicle that can carry a driver and a passenger as child actors, and that
 * changes speed when tapped. Subclasses must set driverSitPoint and passengerSitPoint in their
 * init, before selectDriver or selectPassenger is called. The bike moves only while state is 0.
 * Disposing the bike also disposes any rider that is not already disposed.
 */
package yo.lib.gl.town.motorbike

import random.MathUtil
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.pixi.PixiEvent
import yo.lib.gl.town.car.CarColor
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.street.StreetLife
import yo.lib.gl.town.vehicle.StreetVehicle

open class Motorbike(streetLife: StreetLife, symbolName: String) : StreetVehicle(streetLife, symbolName, 0.35f) {
    private var driver: Man? = null
    /**
     * lateinit: reading it before a subclass assigns it throws.
     */
    protected lateinit var driverSitPoint: MutablePoint
    private var passenger: Man? = null
    protected lateinit var passengerSitPoint: MutablePoint
    private var tapCount = 0

    public override fun doDispose() {
        driver?.also { if (!it.isDisposed) it.dispose() }
        passenger?.also { if (!it.isDisposed) it.dispose() }
        super.doDispose()
    }

    override fun doTap(e: PixiEvent) {
        super.doTap(e)
        // Each tap cycles the preferred speed: half, half, then four times faster
        var vx = vx
        vx = if (tapCount%3 == 0) vx/2 else vx
        vx = if (tapCount%3 == 1) vx/2 else vx
        preferredVx = if (tapCount%3 == 2)4*vx else vx
        tapCount++

    }

    override fun randomise() {
        super.randomise()
        // A random colour is picked only when the base randomise left color1 at -1.
        if (color1 == -1) color1 = MathUtil.randomInt(CarColor.BUG)
    }

    fun selectDriver(man: Man) {
        // Selecting the same man again returns early, so he is not disposed and then re-added.
        if (driver === man) return
        // Any previous driver is disposed, not just detached, when he is replaced.
        driver?.dispose()
        driver = man
        man.worldX = driverSitPoint.x
        man.worldY = driverSitPoint.y
        addChild(man)
    }

    fun selectPassenger(man: Man) {
        if (passenger === man) return
        passenger?.dispose()
        passenger = man
        man.worldX = passengerSitPoint.x
        man.worldY = passengerSitPoint.y
        addChild(man)
    }

    override fun tick(dt: Long) {
        super.tick(dt)
        // Speed and motion advance only in state 0, which moves vx toward preferredVx using
        // preferredAcceleration.
        if (state == 0) {
            tickSpeed(dt.toFloat(), preferredVx, preferredAcceleration)
            tickMotion(dt.toFloat())
        }
    }

}
