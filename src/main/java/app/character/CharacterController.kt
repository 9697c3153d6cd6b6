package app.character

import creature.CreatureBody
import rs.lib.mp.pixi.DisplayObject

/**
 * The body of a landscape character seen as an animated skeleton: tracks of named animations, a
 * skin and a mirrored pose. The creature calls (setAnimation, play switch) go to these.
 */
abstract class CharacterController(body: DisplayObject) : CreatureBody(body) {
    /**
     * Plays the animation [name] on track [trackIndex]; [force] queues it after the current one
     * where the skeleton allows, [mix] is the blend and [timeScale] the speed.
     */
    abstract fun playAnimation(trackIndex: Int, name: String, loop: Boolean, force: Boolean, mix: Float = 1f, timeScale: Float = 1f)

    abstract fun setSkinName(id: String)

    abstract fun setFlipped(flipped: Boolean)

    /**
     * The skeleton is updated only while the landscape plays.
     */
    override fun onPlayChanged(play: Boolean) {
        body.isUpdateEnabled = play
    }

    override fun setAnimation(index: Int, name: String, repeating: Boolean, reversed: Boolean, timeScale: Float, offset: Float) {
        playAnimation(index, name, repeating, false, 1f, timeScale)
    }

    override fun setAnimationName(name: String) {
        playAnimation(0, name, true, false)
    }
}
