/*
 * Sets up a gentleman figure on the "gentleman" armature and body and picks his role. When his
 * role is 0 on randomise, the role is drawn from weights that depend on the weather temperature.
 * The BEAR role gets fixed settings, its own tap sound, and a speed boost on every tap. A toast is
 * forwarded to the man's cafe script.
 */
package yo.lib.gl.town.man

import random.MathUtil

import math.FloatUtils
import util.TextBreaker

import rand.Random2

import log.Log2

import rs.lib.mp.pixi.PixiEvent

import yo.lib.gl.town.cafe.ManCafeScript
import yo.lib.gl.town.creature.StreetCreatureContext

open class Gentleman(creatureContext: StreetCreatureContext) :
    Man(creatureContext) {

    init {
        val factory = creatureContext.armatureFactoryCollection.getFactory("gentleman")
        factory.lazyDisplayObjects = true
        body = GentlemanBody(this, factory)
        // The six tap sounds are named man_laugh-1 through man_laugh-6.
        tapSoundNames = Array(6) { "man_laugh-" + (1 + it).toString() }
        canSitFront = true
    }

    override fun doTap(e: PixiEvent) {
        if (role == BEAR) {
            makeTapSound()
            // The boost compounds on repeated taps: speed 1 becomes 2, then 4.
            speed = 2 * speed
            updateXSpeed()
            return
        }
        else super.doTap(e)
    }

    override fun doToast() {
        // A warning is logged and the toast is skipped if the script is not a ManCafeScript.
        if (script !is ManCafeScript) {
            Log2.warn("Man.doToast(), myScript is not ManCafeScript, skipped")
            return
        }
        val cafeScript = script as ManCafeScript
        cafeScript.requestToast()
    }

    override fun randomise() {
        if (role == BEAR) {
            randomHeight = false
            profileProjection = true
            canHoldUmbrella = false
            tapSoundNames = arrayOf("kalinka")
            super.randomise()
            return
        }
        // With random height on, the scale grows by up to 10%.
        if (randomHeight) identityScale *= 1 + Random2.nextFloat() * 0.1f
        val degree = weather.temperature.value
        // A NaN temperature is only logged and is still passed to the role weights.
        if (degree.isNaN()) Log2.warn("Gentleman temperature is NaN")
        if (role == 0) {
            randomiseRole(degree)
        }
        super.randomise()
    }

    private fun randomiseRole(degree: Float) {
        val p = FloatArray(DEFAULT_ROLE_COUNT)
        val staticRoles = 0.1f
        val chance =
            if (requireSit) 0.0f else FloatUtils.mapRange(degree, 15f, 25f - 3, 1f, 0f) * 0.5f

        p[CAPITALIST] = chance
        p[0] = 0.9f - chance
        p[SOLDIER] = if (requireSit) 0.0f else staticRoles
        // Example: at 22.5 degrees, 20..25 maps to 0.5, so the weight is 0.1 * 0.5 = 0.05;
        // SUMMER_COSTUME uses the same formula.
        p[BUBBA] =
            staticRoles * FloatUtils.mapRange(degree, 20f, 30f - 5, 0f, 1f)
        p[SUMMER_COSTUME] =
            staticRoles * FloatUtils.mapRange(degree, 20f, 30f - 5, 0f, 1f)
        p[BIKER] = 0.05f
        p[TRAIN_ENGINEER] = 0.05f
        role = MathUtil.weightedIndex(p)
    }

    companion object {
        @JvmField
        val CAPITALIST = 1
        @JvmField
        val BUBBA = 2
        @JvmField
        val SUMMER_COSTUME = 3
        @JvmField
        val SOLDIER = 4
        @JvmField
        val BIKER = 5
        @JvmField
        val TRAIN_ENGINEER = 6
        /**
         * Sizes the weight array, so only roles 0 through 6 can be drawn; BEAR, MOROZ and CLAUS
         * are never picked by randomiseRole.
         */
        private val DEFAULT_ROLE_COUNT = 7

        @JvmField
        val BEAR = 7
        @JvmField
        val MOROZ = 8
        private var ROLE_COUNT = 10
        @JvmField
        val CLAUS = 9
    }
}
