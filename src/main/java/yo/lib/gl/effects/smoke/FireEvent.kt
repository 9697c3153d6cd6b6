package yo.lib.gl.effects.smoke

/**
 * One switch of a fire schedule: at local hour [time] (e.g. 8.5 for half past eight) the fire goes
 * to [state] ("on" or "off").
 */
class FireEvent(val time: Float, val state: String)
