package soundimpl

import android.media.MediaPlayer
import app.sound.Sound
import app.sound.SoundManager
import core.AppContext
import java.io.IOException

/**
 * One sound played by an Android MediaPlayer, from "assets://" or a file path. The player is
 * prepared on the first play.
 */
class SingleSound(manager: SoundManager, private val url: String) : Sound(manager) {
    private var player: MediaPlayer? = null
    private var looping = false
    private var muted = false
    private var ownVolume = 1f
    private var balance = 0f

    private fun ensurePlayer(): MediaPlayer {
        player?.let { return it }
        val p = MediaPlayer()
        try {
            if (url.startsWith(ASSETS)) {
                AppContext.getContext().assets.openFd(url.removePrefix(ASSETS)).use {
                    p.setDataSource(it.fileDescriptor, it.startOffset, it.length)
                }
            } else {
                p.setDataSource(url)
            }
            p.isLooping = looping
            p.prepare()
        } catch (e: Exception) {
            p.release()
            throw e
        }
        player = p
        applyVolume()
        return p
    }

    private fun applyVolume() {
        val p = player ?: return
        val v = if (muted) 0f else ownVolume * manager.getVolume()
        // balance (the pan given) -1 is all left, 1 all right.
        p.setVolume(v * (1f - balance) / 2f, v * (1f + balance) / 2f)
    }

    override fun play() {
        // A sound that is not in the assets (the landscapes' sounds are not in the tree) plays
        // nothing: its open threw on the GL thread when a landing plane came to rest.
        val p = try { ensurePlayer() } catch (e: IOException) { return }
        p.start()
    }

    override fun setLooping(looping: Boolean) {
        this.looping = looping
        player?.isLooping = looping
    }

    override val isPlaying: Boolean
        get() = player?.isPlaying ?: false

    override val volume: Float
        get() = ownVolume

    override fun setVolume(v: Float) {
        ownVolume = v
        applyVolume()
    }

    override fun setMuted(muted: Boolean) {
        this.muted = muted
        applyVolume()
    }

    override fun setPaused(paused: Boolean) {
        val p = player ?: return
        if (paused) {
            if (p.isPlaying) p.pause()
        } else {
            p.start()
        }
    }

    override fun stop() {
        val p = player ?: return
        p.stop()
        p.release()
        player = null
    }

    override fun setPan(pan: Float) {
        balance = pan
        applyVolume()
    }

    companion object {
        private const val ASSETS = "assets://"
    }
}
