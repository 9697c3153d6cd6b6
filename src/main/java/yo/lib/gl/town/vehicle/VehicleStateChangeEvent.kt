/*
 * Carries a vehicle's new and previous state values.
 */
package yo.lib.gl.town.vehicle

import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.gl.actor.Actor2d

class VehicleStateChangeEvent(actor: Actor2d, val state: Int, val oldState: Int) : ActorEvent("state", actor)
