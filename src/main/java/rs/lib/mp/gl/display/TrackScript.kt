/*
 * Drives a MovieClipPlayer as a Script. Starting the script hooks a listener into the player, and
 * each play end counts repeatCount down, finishing the script at zero. With -1, each end instead
 * sets the player running again according to the play state. Pause and resume reach the player
 * only while the script runs.
 */
package rs.lib.mp.gl.display

import core.Log
import rs.lib.mp.pixi.MovieClipPlayer
import rs.lib.mp.script.Script

class TrackScript(private val track: MovieClipPlayer) : Script() {
    @JvmField
    var playListener: MovieClipPlayer.Listener? = null
    private var repeatCount = 1
    private val callback: MovieClipPlayer.Listener = object : MovieClipPlayer.Listener() {
        override fun onPlayEnd(player: MovieClipPlayer) {
            val playListener = playListener
            playListener?.onPlayEnd(player)
            // The outside listener hears every end, even after the script has stopped; counting
            // happens only while it runs.
            if (!this@TrackScript.isRunning) return
            if (repeatCount == -1) {
                player.setRunning(this@TrackScript.isPlay())
                return
            }
            // With repeatCount 3, the script finishes on the third end.
            repeatCount--
            if (repeatCount == 0) {
                finish()
                return
            }
        }
    }

    fun setRepeatCount(n: Int) {
        // Zero is rejected with a log, and the old count is kept.
        if (n == 0) {
            Log.i("TrackScript.repeatCount(), unexpected repeatCount, n=" + n)
            return
        }
        repeatCount = n
    }

    override fun doCancel() {
        track.setRunning(false)
        track.listener = null
    }

    override fun doFinish() {
        track.setRunning(false)
        track.listener = null
    }

    override fun doPlay(play: Boolean) {
        if (!this.isRunning) return
        track.setRunning(play)
    }

    override fun doStart() {
        if (track.isPlaying) {
            track.gotoStartFrame()
        } else {
            track.gotoEndFrame()
        }
        // The listener stays attached until doCancel or doFinish clears it.
        track.listener = callback
        if (repeatCount == -1) {
            track.reversed = true
        }
        track.setRunning(this.isPlay())
    }

}
