package creature

import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rect2

abstract class CreatureBody(val body: DisplayObject) {
    val events = Signal()

    abstract val bounds: Rect2

    fun dispose() {
        // Subclasses release their resources in onDispose.
        onDispose()
    }

    abstract fun onDispose()

    abstract fun onPlayChanged(play: Boolean)

    /**
     *  @param index - playback index
     *  @param name - name of animation
     *  @param repeating - true to repeat the animation
     *  @param reversed - true to play backward
     *  @param timeScale - time scale
     *  @param offset - time offset
     */
    abstract fun setAnimation(index: Int, name: String, repeating: Boolean, reversed: Boolean = false, timeScale: Float = 1f, offset: Float = 1f)
    abstract fun setAnimationName(name: String)

}
