/*
 * Offers a volume slider row that previews a rain sound while it is dragged. Each slider move
 * writes progress divided by 100 as the SoundManager volume. A touch start restarts the SoundPool2
 * preview and marks the row as changed, and a touch end stops it. The position survives rebinding
 * through savedProgress, and on detach the player and sound store are disposed only if a preview
 * has played.
 */
package yo.host.ui.options

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.device.obtainStyledAttrs
import app.sound.SoundPool2
import app.sound2.SoundManager
import ui.ViewUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.app.R

class SoundPreference : Preference {
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)
    constructor(context: Context): super(context)

    private val soundStore by lazy { SoundManager(context, "sound") }

    private var seekBar: SeekBar? = null
    /**
     * Slider position kept while no SeekBar is bound; it is refreshed from the old bar on each
     * rebind.
     */
    private var savedProgress = 0
    private var nameView: TextView? = null

    private var hasChanged = false
    private val player by lazy { SoundPool2.createInstance(soundStore, "yolib/rain_universal1.ogg") }

    private val seekBarListener = SeekBarListener()
    private val playbackListener = PlaybackEventListener()

    private fun onSeekKey(view: View, i: Int, event: KeyEvent): Boolean {
        return false
    }

    private fun applyVolume() {
        // Assumes a 0 to 100 slider: progress 40 gives volume 0.4. Throws if no bar has been bound
        // yet.
        val volume = checkNotNull(seekBar).progress / 100.0f
        soundStore.setVolume(volume)
    }

    private fun playPreview() {
        // Marks the row changed so that saveIfChanged later disposes the player and the store.
        hasChanged = true
        applyVolume()
        player.setVolume(1.2f)
        player.onStart()
    }

    fun saveIfChanged() {
        if (!this.hasChanged) return
        player.onDispose()
        soundStore.dispose()
    }

    private inner class SeekBarListener: SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            applyVolume()
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            player.onStop()
            playPreview()
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            player.onStop()
        }
    }

    private inner class PlaybackEventListener: EventListener<Any?> {
        fun onPlaybackEvent(event: Event?) {
            player.onDispose()
        }

        override fun onEvent(e: Any?) {
            onPlaybackEvent(e as Event?)
        }
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val view: View = holder.itemView
        // The old bar's progress is saved and its listener removed, so a recycled view no longer
        // drives the volume.
        val oldSeekBar = this.seekBar
        if (oldSeekBar != null) {
            savedProgress = oldSeekBar.progress
            oldSeekBar.setOnSeekBarChangeListener(null)
        }
        val seekBar = (view.findViewById<View>(R.id.seekBar) as SeekBar).apply{
            progress = savedProgress
            setOnSeekBarChangeListener(seekBarListener)
            setOnKeyListener(::onSeekKey)
        }
        this.seekBar = seekBar
        nameView = (view.findViewById<View>(R.id.soundName) as TextView).also { textView ->
            textView.text = title
            // On API 31 and later, the name takes the accent colour of the device default DayNight
            // theme.
            if (Build.VERSION.SDK_INT >= 31) {
                textView.setTextColor(context.obtainStyledAttrs(android.R.style.Theme_DeviceDefault_DayNight, android.R.attr.colorAccent).color)
            }
            ViewUtils.setFocusable (textView, false)
        }

    }

    var progress: Int
        get() {
            // Reads the live bar when bound, otherwise the stored value.
            return seekBar?.progress ?: savedProgress
        }
        set(progress) {
            setSavedProgress(progress)
            val seekBar = seekBar ?: return
            // An unchanged value stops here. A new value moves the bar, which also fires
            // onProgressChanged and applies the volume, and then plays a preview.
            if (seekBar.progress == progress) return
            seekBar.setProgress(progress)
            playPreview()
        }

    fun setSavedProgress(progress: Int) {
        if (savedProgress == progress) return
        savedProgress = progress
    }

    override fun onDetached() {
        super.onDetached()
        saveIfChanged()
    }
}
