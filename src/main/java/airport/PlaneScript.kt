package airport

import rs.lib.mp.gl.actor.Actor2d
import rs.lib.mp.script.TimerScript

/**
 * Base for timer-driven plane scripts. actor reads plane.actor on every access, so the plane must
 * already have built it.
 */
abstract class PlaneScript(var plane: Plane) : TimerScript() {
    val actor: Actor2d
        get() = plane.actor

    /**
     * Clock time of the previous tick, in ms.
     */
    protected var lastTime = 0L
}
