package input

import android.view.KeyEvent
import rs.lib.mp.pixi.KeyEvent2

/**
 * A key event handed from the activity to the app's screen, with the time it happened (ms). It is
 * the stage's key event too, so the TV screen passes it on to the weather stage as it is.
 */
class KeyEventData(@JvmField val event: KeyEvent, @JvmField val time: Long) :
    KeyEvent2(event.keyCode, event.metaState, time) {
    override val action: Int
        get() = event.action
}
