package signal

import rs.lib.mp.event.Signal

/** A signal that carries an Int, such as the position of a chosen menu item. */
class IntSignal : Signal<Int>()
