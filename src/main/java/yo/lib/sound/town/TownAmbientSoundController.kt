/*
 * Keeps a SoundContext reference; its dispose body is empty.
 */
package yo.lib.sound.town

import yo.lib.mp.gl.sound.SoundContext

class TownAmbientSoundController(private val soundContext: SoundContext) {
    fun dispose() {
    }
}
