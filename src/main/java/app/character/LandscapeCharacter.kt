package app.character

import creature.Creature
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * A creature of the landscape whose body is a [CharacterController]: it walks with its walk
 * animation at its walk speed, mirrors the body when it turns, and goes live on [activate].
 */
open class LandscapeCharacter(landscapeView: LandscapeView, val controller: CharacterController) : Creature(landscapeView, controller) {
    var isActive = false
        private set

    fun setWalkAnimation(name: String) {
        walkAnimationName = name
    }

    fun setWalkSpeed(value: Float) {
        speed = value
    }

    /**
     * Makes the character live: it takes taps and its body follows the play state.
     */
    fun activate() {
        isActive = true
        isInteractive = true
        controller.onPlayChanged(isPlay)
    }

    override fun setDirection(value: Int) {
        super.setDirection(value)
        // Also called while the actor is being built, before the controller is set.
        @Suppress("SENSELESS_COMPARISON")
        if (controller != null) controller.setFlipped(directionSign < 0)
    }
}
