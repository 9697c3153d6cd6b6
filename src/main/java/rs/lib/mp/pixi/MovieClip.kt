package rs.lib.mp.pixi

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

/**
 * A bitmap that shows one region of its timeline at a time. Frames count from 0. While playing
 * on stage it steps forward at [fps] from the stage renderer's ticker and loops at the end.
 */
class MovieClip(val timeline: Array<RegionImage>) : TextureBitmap(timeline[0]) {
    var currentFrame = 0
        private set
    var isPlaying = true
        private set
    var fps = 30f
    private var elapsedMs = 0f
    private var ticker: timing.Ticker? = null

    val numFrames: Int
        get() = timeline.size

    fun play() {
        isPlaying = true
    }

    fun stop() {
        isPlaying = false
    }

    fun gotoAndStop(frame: Int) {
        stop()
        gotoFrame(frame)
    }

    fun gotoAndPlay(frame: Int) {
        gotoFrame(frame)
        play()
    }

    /**
     * Shows the frame without changing whether the clip plays.
     */
    fun gotoFrame(frame: Int) {
        require(frame in timeline.indices) { "frame out of range, frame=$frame, numFrames=$numFrames" }
        currentFrame = frame
        elapsedMs = 0f
        textureSource = timeline[frame]
    }

    private val onTick = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            if (!isPlaying || numFrames < 2) return
            elapsedMs += ticker?.deltaMs ?: 0L
            val frameMs = 1000f / fps
            var frame = currentFrame
            while (elapsedMs >= frameMs) {
                elapsedMs -= frameMs
                frame = (frame + 1) % numFrames
            }
            if (frame != currentFrame) {
                currentFrame = frame
                textureSource = timeline[frame]
            }
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val t = requireStage().renderer.ticker
        ticker = t
        t.onTick.add(onTick)
    }

    override fun doStageRemoved() {
        ticker?.onTick?.remove(onTick)
        ticker = null
        super.doStageRemoved()
    }
}
