/*
 * Each instance's player task loads its file into the shared pool's native SoundPool on the clock
 * thread, and it finishes when the pool's load event for its native id arrives. Once loading is
 * done, onStart plays the sound and keeps the stream id. Volume, pan and pause changes then go to
 * that stream, and stop and dispose clear it. A nativeId of 0 means the sound is not loaded, and a
 * streamId of 0 means no stream is playing.
 */
package app.sound2

import android.content.res.AssetFileDescriptor
import app.sound.SoundInstance
import app.sound.SoundPlayer
import core.AppContext
import core.Clock
import rs.lib.mp.RsError
import rs.lib.mp.event.EventListener

/**
 * One sound of an Android SoundPool: loaded into the pool by its player task, played with the
 * instance's volume, pan and loop count.
 */
class SoundPoolInstance(private val pool: SoundPoolSound, path: String) : SoundInstance() {
    /**
     * Zero while nothing plays; the stream methods below return early on 0.
     */
    private var streamId = 0

    init {
        setPath(path)
    }

    override fun createPlayer(): SoundPlayer = LoadPlayer()

    private inner class LoadPlayer : SoundPlayer() {
        private val loadListener: EventListener<LoadEvent> = object : EventListener<LoadEvent> {
            override fun onEvent(e: LoadEvent) {
                // The pool's load event is shared by all its sounds, so each listener ignores
                // other ids and removes itself after its own.
                if (e.id != nativeId) return
                pool.loadEvent.remove2(this)
                if (e.status == 0) done() else errorFinish(RsError("error", "sound load failed, path=" + getPath()))
            }
        }

        override fun doStart() {
            // The pool makes its native SoundPool in a task posted to the clock thread; loading
            // is posted after it, so the native pool exists by then.
            Clock.getThreadController().post {
                // If the task is cancelled, or the pool is disposed, between posting and running,
                // the load is dropped.
                if (isCancelled || pool.disposed) return@post
                val path = requireNotNull(getPath())
                val native = pool.native
                pool.loadEvent.add(loadListener)
                nativeId = if (path.startsWith(ASSETS)) {
                    // A path with the assets prefix is opened from the app's assets by the rest of
                    // the path, and use closes the descriptor after the load call.
                    val fd: AssetFileDescriptor = AppContext.getContext().assets.openFd(path.removePrefix(ASSETS))
                    fd.use { native.load(it, 1) }
                } else {
                    native.load(path, 1)
                }
                pool.registerSound(this@SoundPoolInstance, nativeId, path)
            }
        }
    }

    private fun leftRight(): Pair<Float, Float> {
        // pan -1 is all left, 1 all right.
        val v = getVolume() * pool.manager.getVolume()
        // Volume 1 with manager volume 1 and pan 0 gives 0.5 and 0.5; pan 1 gives 0 and 1; pan
        // -0.5 gives 0.75 and 0.25.
        val left = v * (1f - getPan()) / 2f
        val right = v * (1f + getPan()) / 2f
        return Pair(left, right)
    }

    override fun onStart() {
        val id = player?.nativeId ?: 0
        // Before loading finishes, or once the pool is disposed, start does nothing and streamId
        // stays 0.
        if (id == 0 || pool.disposed) return
        val (left, right) = leftRight()
        streamId = pool.native.play(id, left, right, 1, getLoops(), speed)
    }

    override fun onPanChanged(value: Float) {
        updateStreamVolume()
    }

    override fun onVolumeChanged(value: Float) {
        updateStreamVolume()
    }

    private fun updateStreamVolume() {
        if (streamId == 0) return
        val (left, right) = leftRight()
        pool.native.setVolume(streamId, left, right)
    }

    override fun onPausedChanged(value: Boolean) {
        if (streamId == 0) return
        if (value) pool.native.pause(streamId) else pool.native.resume(streamId)
    }

    override fun onStop() {
        if (streamId == 0) return
        pool.native.stop(streamId)
        // Reset so that later volume, pan and pause calls leave the stopped stream alone.
        streamId = 0
    }

    override fun onDispose() {
        onStop()
        val id = player?.nativeId ?: 0
        // The stream is stopped first; the loaded sound is unloaded only if it got an id and the
        // pool still lives.
        if (id != 0 && !pool.disposed) pool.native.unload(id)
    }

    companion object {
        private const val ASSETS = "assets://"
    }
}
