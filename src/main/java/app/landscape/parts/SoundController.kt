/*
 * Drives the landscape sounds. A sound context built on the landscape context feeds a cricket
 * sound controller, and applyState refreshes both, the context first. start subscribes to context
 * changes and applies once; after that, a refresh runs when everything changed, when the weather
 * changed, or when the astronomy changed. dispose unsubscribes before disposing the sound context.
 */
package app.landscape.parts

import landscape2.ChangeFlags
import landscape2.LandscapeContext
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import yo.lib.mp.gl.sound.CricketSoundController
import yo.lib.mp.gl.sound.SoundContext

internal class SoundController(private val context: LandscapeContext) {
    private var soundPlayer = SoundContext(context.soundManager, context)
    private val soundMixer = CricketSoundController(soundPlayer)

    private val contextListener = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val flags = (value as DeltaEvent).value as ChangeFlags
            if (flags.allChanged || flags.weatherChanged) {
                applyState()
            } else {
                // For any other change, a refresh runs only when a delta is present and reports an
                // astronomical change.
                val astroDelta = flags.delta
                if (astroDelta != null && astroDelta.astro) {
                    applyState()
                }
            }
        }
    }

    fun dispose() {
        this.context.changeEvent.remove(contextListener)
        this.soundPlayer.dispose()
    }

    fun setPlay(value: Boolean) {
        soundPlayer.setPlay(value)
    }

    private fun applyState() {
        soundPlayer.update()
        soundMixer.update()
    }

    fun start() {
        context.changeEvent.addListener(contextListener)
        applyState()
    }
}
