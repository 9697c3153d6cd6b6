/*
 * Event type sent by Control's size and visibility signals.
 */
package app.layout2

import rs.lib.mp.event.Event

class ControlEvent(private val control: Control) : Event("rsControl")
