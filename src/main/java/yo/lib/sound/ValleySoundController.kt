/*
 * Builds and drives the sound layer for a valley landscape. One shared SoundContext with its own
 * event queue feeds the wind, bird, cricket and sheep controllers, while the town clock runs on
 * its own sound manager pool and ticker. After start() registers for landscape changes, each full
 * change or astronomical moment change re-runs update on the context and on each context-based
 * controller. setPlay and dispose are passed to the context and, separately, to the clock, because
 * the clock is not given the context.
 */
package yo.lib.sound

import landscape2.LandscapeContext
import landscape2.ChangeFlags as LandscapeContextDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import timing.Ticker.EventQueue
import wind.WindModel
import yo.lib.mp.gl.sound.BirdSoundController
import yo.lib.mp.gl.sound.CricketSoundController
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.WindSoundController
import yo.lib.sound.town.TownClockSoundController

class ValleySoundController(private val landscapeContext: LandscapeContext, windModel: WindModel) {
    private val soundContext: SoundContext
    private val windController: WindSoundController
    private val birdMultiController: BirdSoundController
    private val cricketController: CricketSoundController
    private val clockController: TownClockSoundController
    private val sheepFlockController: SheepFlockSoundController

    init {
        soundContext = SoundContext(landscapeContext.soundManager, landscapeContext)
        // Set before any controller is built, because the sheep controller needs a non-null queue
        // when it schedules.
        soundContext.eventQueue = EventQueue()
        windController = WindSoundController(soundContext, windModel)
        windController.isEnabled = false
        birdMultiController = BirdSoundController(soundContext)
        cricketController = CricketSoundController(soundContext)
        clockController = TownClockSoundController(landscapeContext.soundManager, landscapeContext)
        // With startSound's 0.5 base gain, a chime at factor 1 plays at 0.05.
        clockController.volumeFactor = 0.1f
        sheepFlockController = SheepFlockSoundController(soundContext)
        sheepFlockController.pan = 0.5f
    }

    fun dispose() {
        landscapeContext.changeEvent.remove(onLandscapeContextChange)
        clockController.dispose()
        windController.dispose()
        soundContext.dispose()
    }

    fun setPlay(value: Boolean) {
        soundContext.setPlay(value)
        clockController.setPlay(value)
    }

    fun start() {
        landscapeContext.changeEvent.addListener(onLandscapeContextChange)
        reflectModel()
    }

    private fun reflectModel() {
        soundContext.update()
        windController.update()
        birdMultiController.update()
        cricketController.update()
        sheepFlockController.update()
    }

    private val onLandscapeContextChange: EventListener<DeltaEvent> = object : EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent) {
            val delta = event.value as LandscapeContextDelta
            // Only full changes and astro moment changes trigger a refresh.
            if (delta.allChanged) {
                reflectModel()
                return
            }
            val moment = delta.delta
            if (moment != null && moment.astro) {
                reflectModel()
            }
        }
    }
}
