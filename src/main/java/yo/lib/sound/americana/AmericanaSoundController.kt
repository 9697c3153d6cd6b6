/*
 * Runs the sound layer for an Americana landscape. It creates a SoundContext with a fresh event
 * queue, an ambient controller whose hooks are empty, and a wind controller that starts disabled.
 * After start() subscribes to landscape changes, reflectModel updates the context and the wind
 * controller. Every full change causes a refresh, but an astro moment change does so only when the
 * sun's elevation differs from the last value seen.
 */
package yo.lib.sound.americana

import landscape2.LandscapeContext
import landscape2.ChangeFlags as LandscapeContextDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import timing.Ticker.EventQueue
import wind.WindModel
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.WindSoundController

class AmericanaSoundController(private val landscapeContext: LandscapeContext, windModel: WindModel) {
    /**
     * Starts as NaN, which never equals a number, so the first astro change always triggers a
     * refresh.
     */
    private var currentSunElevation = Double.NaN
    private val soundContext: SoundContext
    private val ambientController: AmericanaAmbientSoundController
    private val windController: WindSoundController

    init {
        soundContext = SoundContext(landscapeContext.soundManager, landscapeContext)
        ambientController = AmericanaAmbientSoundController(soundContext)
        windController = WindSoundController(soundContext, windModel)
        soundContext.eventQueue = EventQueue()
        windController.isEnabled = false
    }

    fun dispose() {
        landscapeContext.changeEvent.remove(onLandscapeContextChange)
        ambientController.dispose()
        windController.dispose()
        soundContext.dispose()
    }

    fun setPlay(value: Boolean) {
        soundContext.setPlay(value)
    }

    fun start() {
        // Without this call, no later landscape change reaches the controllers.
        landscapeContext.changeEvent.addListener(onLandscapeContextChange)
        reflectModel()
    }

    private fun reflectModel() {
        soundContext.update()
        windController.update()
    }

    private val onLandscapeContextChange: EventListener<DeltaEvent> = object : EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent) {
            val delta = event.value as LandscapeContextDelta
            if (delta.allChanged) {
                // A full change refreshes unconditionally and records the elevation as the new
                // baseline.
                currentSunElevation = landscapeContext.momentModel.astro.getSunMoonState().sun.elevation
                reflectModel()
                return
            }
            val moment = delta.delta
            if (moment != null && moment.astro) {
                val sunElevation = landscapeContext.momentModel.astro.getSunMoonState().sun.elevation
                if (currentSunElevation != sunElevation) {
                    currentSunElevation = sunElevation
                    reflectModel()
                }
            }
        }
    }
}
