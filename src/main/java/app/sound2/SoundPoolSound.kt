/*
 * Plays sounds through an Android SoundPool, splitting work between the Clock thread and the
 * dispatcher thread. The constructor posts creation of an 8-stream native pool to the Clock thread
 * and subscribes to manager events there. Native load completions are rebroadcast through
 * loadEvent. Sample registration and playback run on the dispatcher. releaseAll disposes instances
 * on the dispatcher, then posts native release to the Clock thread.
 */
package app.sound2

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.util.SparseArray
import app.sound.SoundInstance
import app.sound.SoundManager
import app.sound.SoundPool2
import core.Clock
import kotlin.math.max
import kotlin.math.min
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal

/**
 * Android SoundPool-based implementation.
 */
class SoundPoolSound(manager: SoundManager, val streamType: Int = AudioManager.STREAM_MUSIC) :
    SoundPool2(manager) {
    /**
     * Assigned later by a posted task, so each use here first checks isInitialized.
     */
    lateinit var native: SoundPool

    /**
     * Last muted value from onMutedChanged.
     */
    private var paused = false
    val loadEvent = Signal<LoadEvent>()

    /**
     * Forwards each native load completion, with its sample id and status, to loadEvent
     * subscribers.
     */
    private val loadCompleteListener = SoundPool.OnLoadCompleteListener { soundPool, id, status ->
        Clock.getThreadController().checkThread()
        loadEvent.dispatch(LoadEvent(id, status))
    }
    /**
     * Any manager event re-evaluates auto-pause unless this pool is disposed.
     */
    private val autoPauseListener: EventListener<Any?> = EventListener {
        Clock.getThreadController().checkThread()
        if (disposed) return@EventListener
        updateAutoPause()
    }

    /**
     * Counts live instances and creates the native pool.
     */
    init {
        // Shared by all instances through the companion and decremented in releaseAll.
        ++activeCount
        Clock.getThreadController().post {
            manager.events.add(autoPauseListener)
            // API 21 and later use the builder with a legacy stream type; older versions pass the
            // stream type to the constructor.
            if (Build.VERSION.SDK_INT >= 21) {
                val builder = SoundPool.Builder()
                builder.setMaxStreams(8)
                val attrBuilder = AudioAttributes.Builder()
                attrBuilder.setLegacyStreamType(streamType)
                builder.setAudioAttributes(attrBuilder.build())
                native = builder.build()
            } else {
                native = SoundPool(8, streamType, 0)
            }
            native.setOnLoadCompleteListener(loadCompleteListener)
        }
    }

    private fun updateAutoPause() {
        Clock.getThreadController().checkThread()
        // When disabled, streams are neither paused nor resumed.
        if (!isEnabled) return
        // Example: not muted but manager volume 0 pauses; not muted with volume 0.5 resumes.
        val pause = paused || manager.getVolume() == 0f
        if (this::native.isInitialized) {
            if (pause) {
                native.autoPause()
            } else {
                native.autoResume()
            }
        }
    }

    override fun createInstance(path: String): SoundInstance {
        return SoundPoolInstance(this, path)
    }

    override fun releaseAll() {
        dispatcher.checkThread()
        --activeCount
        for (sound in sounds.values) {
            sound.onDispose()
        }
        sounds.clear()
        soundsById.clear()
        Clock.getThreadController().post {
            if (this::native.isInitialized) {
                native.setOnLoadCompleteListener(null)
                native.release()
            }
            manager.events.remove(autoPauseListener)
        }
    }

    override fun onMutedChanged(muted: Boolean) {
        // Applied on the Clock thread and skipped after disposal.
        Clock.getThreadController().post task@{
            if (disposed) return@task
            paused = muted
            updateAutoPause()
        }
    }

    override fun playSound(path: String, volume: Float, pan: Float, loops: Int) {
        dispatcher.checkThread()
        val sound = load(path)
        // Example: volume 1.4 becomes 1, and pan -2 becomes -1.
        sound.setVolume(min(1F, max(0F, volume)))
        sound.setPan(min(1F, max(-1F, pan)))
        sound.setLoops(loops)
        sound.start()
    }

    /**
     * Maps native sample ids to instances; filled by registerSound and cleared by releaseAll.
     */
    private val soundsById = SparseArray<SoundPoolInstance>()

    fun registerSound(sound: SoundPoolInstance, id: Int, path: String) {
        Clock.getThreadController().checkThread()
        // Called on the Clock thread, but both maps are changed on the dispatcher thread, where
        // playSound and releaseAll run.
        dispatcher.post {
            sounds[path] = sound
            soundsById.put(id, sound)
        }
    }

    companion object {
        private var activeCount = 0L
    }
}
