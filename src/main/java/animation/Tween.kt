package animation

/**
 * Maps a progress from 0 to 1 onto its targets; subclasses write the values in update.
 */
abstract class Tween {
    fun setProgress(v: Float) {
        update(v)
    }

    protected abstract fun update(v: Float)
}
