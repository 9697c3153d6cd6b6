package animation

import rs.lib.mp.event.Event
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rect2

/**
 * Plays a character's animations on its display: selects a profile (the side the character
 * shows), plays a named animation and tells its listeners each time a play reaches its end.
 */
abstract class AnimationController(val display: DisplayObjectContainer) {
    /**
     * Listeners called with a [FINISH] event each time an animation play ends (once per loop).
     */
    val onFinish = Listeners()

    /**
     * The same listeners as [onFinish], for the callers that listen to the controller's events.
     */
    val events: Listeners
        get() = onFinish

    /**
     * Whether the animation runs; setting it hands the state on to [setPlaying].
     */
    var isPlaying = false
        @JvmName("setPlayingProperty") set(value) {
            field = value
            setPlaying(value)
        }

    open fun dispose() {}

    abstract fun getBounds(): Rect2

    /**
     * Plays [name] on track [index]; t0 is the start time and dt the time scale.
     */
    abstract fun playAnimation(index: Int, name: String, loop: Boolean, reverse: Boolean = false, t0: Float = 0f, dt: Float = 1f)

    abstract fun setPlaying(playing: Boolean)

    abstract fun selectProfile(id: String)

    class Listeners {
        private val list = ArrayList<(Event) -> Unit>()

        fun addListener(listener: (Event) -> Unit) {
            list.add(listener)
        }

        fun removeListener(listener: (Event) -> Unit) {
            list.remove(listener)
        }

        fun emit(value: Any?) {
            val e = Event(FINISH)
            // A copy, so a listener may remove itself while it is called.
            for (listener in ArrayList(list)) listener(e)
        }
    }

    companion object {
        const val FINISH = "finish"
    }
}
