package app.spine2

import app.character.CharacterController
import app.spine.SpineActor
import rs.lib.mp.pixi.Rect2

class SpineCharacterController(private val spineObject: SpineActor) : CharacterController(spineObject) {
    override fun onDispose() {
    }

    override val bounds: Rect2
        get() = spineObject.bounds

    override fun playAnimation(trackIndex: Int, name: String, loop: Boolean, force: Boolean, mix: Float, timeScale: Float) {
        // The loop argument is forwarded to the actor as given.
        spineObject.playAnimation(trackIndex, name, loop, force, mix, timeScale)
    }

    override fun setSkinName(id: String) {
    }

    override fun setFlipped(flipped: Boolean) {
        // A negative x scale mirrors the skeleton.
        spineObject.skeleton.setScaleX(if (flipped) -1f else 1f)
    }
}
