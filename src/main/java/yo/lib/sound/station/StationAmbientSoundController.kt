package yo.lib.sound.station

import yo.lib.mp.gl.sound.SoundContext

/**
 * The station's ambient sound slot: it holds the shared sound context and plays no loop of its
 * own (the station's sounds come from the wind, bird and cricket controllers).
 */
class StationAmbientSoundController(private val soundContext: SoundContext) {
    fun dispose() {
    }
}
