/*
 * Gives creatures on a street access to their shared StreetLife and a tap sound. The sound's
 * volume falls off with depth, and its stereo pan follows the creature's position on screen.
 */
package yo.lib.gl.town.creature

import random.MathUtil
import math.IntMath
import yo.lib.gl.creature.Creature
import yo.lib.gl.town.street.StreetLife

open class StreetCreature(val streetCreatureContext: StreetCreatureContext) : Creature(streetCreatureContext) {
    @JvmField
    var tapVolumeFactor = 0.1f

    /**
     * Sound names array. For example, ["name-1", "name-2"]
     */
    @JvmField
    var tapSoundNames: Array<String>? = null
    val streetLife: StreetLife
        get() = this.streetCreatureContext.streetLife

    protected fun makeTapSound() {
        val soundPool = landscapeView.context.getSoundPool();
        val tapSoundNames = this.tapSoundNames

        if(soundPool != null && tapSoundNames != null) {
            var vol = 2 * this.tapVolumeFactor
            if (!java.lang.Float.isNaN(this.streetLife.identityVolumeZ)) {
                // Scales by the squared ratio of the identity depth to the creature's depth. For
                // example, tapVolumeFactor 0.1, identityVolumeZ 100 and worldZ 200 give 0.2 ×
                // 10000 / 40000 = 0.05.
                vol *= (this.streetLife.identityVolumeZ * this.streetLife.identityVolumeZ) / (this.worldZ * worldZ)
            }
            val id = MathUtil.randomElement(tapSoundNames)
            // Maps screenX from 0..screen width onto -1..1, so a creature at mid-screen pans to 0.
            val x = screenX / landscapeView.getScreenWidth() * 2 - 1
            soundPool.playSound("yolib/" + id, IntMath.min(1f, IntMath.max(0f, vol)), IntMath.min(1f, IntMath.max(-1f, x)))
        }
    }
}
