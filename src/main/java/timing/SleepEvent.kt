package timing

/**
 * A daily event of a sleep schedule: at [hour] (local, with its fraction) the state becomes [name],
 * e.g. "sleep" or "wake".
 */
class SleepEvent(val hour: Float, val name: String)
