package rs.lib.mp.gl.actor

/**
 * Placement of an actor relative to the landscape's location; the actor takes it and keeps
 * nothing of it yet.
 */
class LocationTransform
