package app.sound2

/**
 * A sound of the native pool finished loading; status 0 means success.
 */
class LoadEvent(val id: Int, val status: Int)
