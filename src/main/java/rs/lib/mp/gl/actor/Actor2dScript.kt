/*
 * A script bound to one actor that receives its pointer motion and taps; a tap goes first to an
 * Actor2dScript sub-script, then to doTap.
 */
package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.script.Script

abstract class Actor2dScript(
    @JvmField var actor: Actor2d,
) : Script() {

    fun motion(e: PixiEvent) {
        doMotion(e)
    }

    open fun doMotion(e: PixiEvent) {}

    open fun tap(e: PixiEvent) {
        subScript?.let { (it as? Actor2dScript)?.tap(e) }
        doTap(e)
    }

    protected open fun doTap(e: PixiEvent) {}
}
