/*
 * Defines a horse carriage street vehicle with a random cute colour and cute honks. When staged,
 * each wheel starts at its own random angle. A tap plays a random numbered baby clip and adds to a
 * tap counter, and the vehicle moves only while its state is 0.
 */
package yo.lib.gl.town.carriage

import kotlin.math.PI
import kotlin.random.Random
import util.TextBreaker
import random.MathUtil
import rs.lib.mp.pixi.PixiEvent
import yo.lib.gl.town.car.CarColor
import yo.lib.gl.town.car.CarSound
import yo.lib.gl.town.street.StreetLife
import yo.lib.gl.town.vehicle.StreetVehicle

class Carriage(streetLife: StreetLife) : StreetVehicle(streetLife, "CarriageSymbol", .35f) {

    private var tapCount = 0

    init {
        setVectorIdentityWidth(85f)
        wheelRadius = 11.975f

        color1 = MathUtil.randomInt(CarColor.CUTE)
        honkSoundNames = CarSound.CUTE
    }

    override fun doDispose() {
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val r = 360f
        // A random fraction of 360 degrees converted to radians gives an angle in [0, 2π); for
        // example 0.25 gives about 1.571.
        checkNotNull(wheel1).rotation = (Random.nextFloat() * r * PI / 180f).toFloat()
        checkNotNull(wheel2).rotation = (Random.nextFloat() * r * PI / 180f).toFloat()
    }

    /**
     * Empty, and with no super call, so the base class's work before lighting does not run for
     * carriages.
     */
    override fun doStageAddedBeforeLight() {
    }

    override fun doTap(e: PixiEvent) {
        super.doTap(e)
        tapCount++
    }

    override fun doTapSound() {
        // Picks one of the numbered "baby-N" clips, with N drawn by MathUtil.interpolateInt(1, 10).
        startSound("baby-" + TextBreaker.formatNumber(MathUtil.interpolateInt(1, 10)), 1f)
    }

    override fun tick(delta: Long) {
        super.tick(delta)
        // In any other state the base tick still runs, but the carriage does not move.
        if (state == 0) {
            tickMotion(delta.toFloat())
        }
    }
}
