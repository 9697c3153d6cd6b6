/*
 * An event with the type "badge" that carries the badge whose state changed.
 */
package app.badges

import rs.lib.mp.event.Event

class BadgeChangedEvent(val badge: Badge): Event("badge")
