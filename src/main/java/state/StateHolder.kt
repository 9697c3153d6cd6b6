package state

/**
 * Keeps the state a landscape hands over to the screen that shows it.
 */
open class StateHolder
