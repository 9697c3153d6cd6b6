/*
 * Runs the sound layer for a town landscape. It creates a SoundContext with a fresh event queue,
 * an ambient controller whose dispose does nothing, and a wind controller that starts disabled.
 * After start() subscribes to landscape changes, reflectModel updates the context and the wind
 * controller. This happens on every full change, and on an astro moment change only when the sun's
 * elevation has changed.
 */
package yo.lib.sound.town

import landscape2.LandscapeContext
import landscape2.ChangeFlags as LandscapeContextDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import timing.Ticker.EventQueue
import wind.WindModel
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.WindSoundController

class TownSoundController(private val landscapeContext: LandscapeContext, windModel: WindModel) {
    /**
     * NaN is unequal to any value, so the first astro change always causes a refresh.
     */
    private var currentSunElevation = Double.NaN
    private var soundContext: SoundContext

    private var ambientController: TownAmbientSoundController
    private var windController: WindSoundController

    init {
        soundContext = SoundContext(landscapeContext.soundManager, landscapeContext)
        ambientController = TownAmbientSoundController(soundContext)
        windController = WindSoundController(soundContext, windModel)
        soundContext.eventQueue = EventQueue()
        windController.isEnabled = false
    }

    fun dispose() {
        // Unsubscribing first stops late changes from reaching controllers being disposed.
        landscapeContext.changeEvent.remove(onLandscapeContextChange)
        ambientController.dispose()
        windController.dispose()
        soundContext.dispose()
    }

    fun setPlay(value: Boolean) {
        soundContext.setPlay(value)
    }

    fun start() {
        landscapeContext.changeEvent.addListener(onLandscapeContextChange)
        reflectModel()
    }

    private fun reflectModel() {
        soundContext.update()
        windController.update()
    }

    private val onLandscapeContextChange: EventListener<DeltaEvent> = object : EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent) {
            val delta: LandscapeContextDelta = event.value as LandscapeContextDelta
            if (delta.allChanged) {
                currentSunElevation = landscapeContext.momentModel.astro.getSunMoonState().sun.elevation
                reflectModel()
                return
            }
            val moment = delta.delta
            if (moment != null && moment.astro) {
                // Elevation is compared at float precision
                val sunElevation = landscapeContext.momentModel.astro.getSunMoonState().sun.elevation.toFloat().toDouble()
                if (currentSunElevation != sunElevation) {
                    currentSunElevation = sunElevation
                    reflectModel()
                }
            }
        }
    }
}
