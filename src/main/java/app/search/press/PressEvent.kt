/*
 * A "press" event that carries the pressed view and its item.
 */
package app.search.press

import android.view.View
import app.flags.FlagSet
import rs.lib.mp.event.Event

class PressEvent(@JvmField val view: View, @JvmField val item: FlagSet): Event("press")
