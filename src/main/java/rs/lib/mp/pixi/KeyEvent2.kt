/*
 * Base event for key input, carrying key code, modifier flags and a timestamp, with the action
 * left to subclasses.
 */
package rs.lib.mp.pixi

import rs.lib.mp.event.Event

abstract class KeyEvent2(val keyCode: Int, val modifiers: Int, private val timestamp: Long) : Event("RsKeyEvent") {
    abstract val action: Int

    companion object

}
