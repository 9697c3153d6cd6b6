package rs.lib.mp.pixi

/**
 * Stand-in for the GL host's frame pacing: it records whether frames run and whether the scene is
 * outdoor (full frame rate) or indoor (a lower rate); nothing drives real frames here.
 */
class FrameTimer {
    var isStarted = false
        private set
    var isOutdoor = false
        private set

    /**
     * Frames a second the host would draw at.
     */
    val frameRate: Int
        get() = if (isOutdoor) 60 else 30

    fun start() {
        isStarted = true
    }

    fun stop() {
        isStarted = false
    }

    fun setOutdoor(value: Boolean) {
        isOutdoor = value
    }
}
