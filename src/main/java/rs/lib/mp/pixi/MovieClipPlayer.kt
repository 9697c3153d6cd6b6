/*
 * Drives a MovieClip frame by frame from a DelayTimer instead of letting the clip play itself:
 * each timer event runs tick, which moves the clip by one frame and may notify the Listener. Start
 * and end frames count from 1 while the clip counts from 0, so every jump subtracts one. With
 * isPlaying true, tick steps forward toward endFrame, otherwise back toward startFrame; at the
 * limit it either jumps or stops the timer, and it calls onPlayEnd. dispose detaches the tick
 * handler, stops the timer and disposes the clip.
 */
package rs.lib.mp.pixi

import timer.DelayTimer
import rs.lib.mp.event.Event
import log.Log2

class MovieClipPlayer (mc: MovieClip) {
    private val movieClip: MovieClip = mc
    fun getMovieClip(): MovieClip = movieClip
    var listener: Listener? = null
    private var nameOverride: String? = null
    var isPlaying = true
    var reversed = false
    private var pingPong = false
    private var endFrame = -1
    private var startFrame = 1
    /**
     * A 33 ms delay is about 30 frames a second; setFrameRate replaces it.
     */
    private val timer = DelayTimer(33L)

    /**
     * endFrame starts at the clip's last frame, and the clip is stopped so that only tick moves
     * it.
     */
    init {
        endFrame = movieClip.numFrames
        this.movieClip.stop()
        timer.event.add(::tick)
    }

    fun getDisplayName(): String? =  nameOverride ?: movieClip.name

    fun dispose() {
        timer.event.remove(::tick)
        timer.stop()
        if (!movieClip.isDisposed) {
            movieClip.dispose()
        }
    }

    private fun tick(e: Event?) {
        val movieClip = this.movieClip
        if (movieClip.parent == null) {
            Log2.i("MovieClipPlayer.tick(), mc is not added to parent, name=" + movieClip.name + ", uin=" + timer.id)
        }
        // The clip counts frames from 0, the player's start and end frames count from 1
        var mcFrame = movieClip.currentFrame
        val frame = mcFrame + 1
        var notify = false
        if (isPlaying) {
            if (frame == endFrame) {
                notify = true
            }
            // Forward step: currentFrame + 2 is the next frame counted from 1, so currentFrame 3
            // becomes 5 and the clip shows index 4. Landing on endFrame notifies one tick early.
            if (!notify) {
                mcFrame += 2
                notify = mcFrame == endFrame
            } else if (reversed) {
                mcFrame = 1 + startFrame
            } else {
                // Without reversed, reaching endFrame stops the timer; pingPong rewinds to
                // startFrame, otherwise the clip stays on the end frame.
                timer.stop()
                notify = true
                if (pingPong) {
                    mcFrame = startFrame
                } else {
                    mcFrame = frame
                }
            }
        } else {
            if (frame == startFrame) {
                notify = true
            }
            // Backward step: mcFrame keeps the clip's index, and the later gotoAndStop(mcFrame -
            // 1) moves one frame back, so index 5 becomes 4.
            if (!notify) {
                notify = mcFrame == startFrame
            } else if (reversed) {
                mcFrame = endFrame - 1
            } else {
                notify = true
                timer.stop()
                if (pingPong) {
                    mcFrame = endFrame
                } else {
                    mcFrame = frame
                }
            }
        }
        // Keeps any jump within the end frame.
        if (mcFrame > endFrame) {
            Log2.i("frame > myEndFrame, fixed")
            mcFrame = endFrame
        }
        movieClip.gotoAndStop(mcFrame - 1)
        if (notify) {
            notifyListener()
        }
    }

    private fun notifyListener() {
        val listener = listener
        listener?.onPlayEnd(this);
    }

    fun gotoEndFrame() {
        movieClip.gotoAndStop(endFrame - 1)
    }

    fun gotoStartFrame() {
        movieClip.gotoAndStop(startFrame - 1)
    }

    /**
     * -1 restores the clip's last frame; unlike setStartFrame, the clip is not moved.
     */
    fun setEndFrame(value: Int) {
        endFrame = if (value == -1) movieClip.numFrames else value
    }

    /**
     * A value of 30 gives 1000 / 30, which truncates to 33 ms.
     */
    fun setFrameRate(value: Int) {
        timer.setDelay((1000.0f / value).toLong())
    }

    fun setRunning(value: Boolean) {
        timer.setRunning(value)
    }

    /**
     * -1 means the first frame, and the clip jumps there at once.
     */
    fun setStartFrame(value: Int) {
        startFrame = if (value == -1) 1 else value
        movieClip.gotoAndStop(startFrame - 1)
    }

    abstract class Listener {
        abstract fun onPlayEnd(mcPlayer: MovieClipPlayer)
    }
}
