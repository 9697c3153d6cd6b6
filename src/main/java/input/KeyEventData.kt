package input

import android.view.KeyEvent

/**
 * A key event handed from the activity to the app's screen, with the time it happened (ms).
 */
class KeyEventData(@JvmField val event: KeyEvent, @JvmField val time: Long)
