package yo.lib.mp.gl.landscape.core

/**
 * A state change of the landscape shown by a host, dispatched on the landscape's stateSignal.
 */
class LandscapeHostEvent(val type: String)
