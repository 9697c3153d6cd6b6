/*
 * Singleton that always builds sounds as SingleSound and pools as SoundPoolSound; instance is the
 * object itself.
 */
package app.sound

import soundimpl.SingleSound
import app.sound2.SoundPoolSound

object SoundFactory {
    val instance: SoundFactory
        get() = this

    fun createSound(manager: SoundManager, url: String): Sound {
        return SingleSound(manager, url)
    }

    fun createSoundPool(manager: SoundManager): SoundPool2 {
        return SoundPoolSound(manager)
    }
}
