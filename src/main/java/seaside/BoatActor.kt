/*
 * Wraps a boat display object as an actor whose horizontal velocity is twenty times its speed,
 * mirrored when that velocity is negative.
 */
package seaside

import rs.lib.mp.gl.actor.Actor2d
import rs.lib.mp.pixi.DisplayObject

class BoatActor(dob: DisplayObject) : Actor2d(dob) {

    init {
        name = "boat"
    }
    private var speed = 1f


    private fun updateFlip() {
        vx = speed * 20f
        setFlipX(vx < 0f)
    }

    fun setSpeed(value: Float) {
        if (this.speed == value) return
        speed = value
        updateFlip()
    }
}
