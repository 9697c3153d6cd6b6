package rs.lib.mp.gl.actor

import rs.lib.mp.event.Event

/**
 * An event about an actor: its exit, its disposal, or a change that a controller reports.
 */
open class ActorEvent(type: String, @JvmField var actor: Actor2d?) : Event(type)

typealias Actor2dEvent = ActorEvent
