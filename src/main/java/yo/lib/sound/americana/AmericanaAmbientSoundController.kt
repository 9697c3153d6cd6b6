/*
 * Keeps a SoundContext reference; its dispose and update bodies are empty.
 */
package yo.lib.sound.americana

import yo.lib.mp.gl.sound.SoundContext

class AmericanaAmbientSoundController(private val soundContext: SoundContext) {

    fun dispose() {
    }

    fun update() {
    }
}
