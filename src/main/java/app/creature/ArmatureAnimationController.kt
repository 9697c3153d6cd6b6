/*
 * Drives an armature-based creature body through the generic AnimationController interface.
 * Playback calls go straight to the body, while selectProfile() swaps the active armature and
 * moves the loop listener onto it. Each "loopComplete" from the selected armature emits onFinish.
 */
package app.creature

import animation.AnimationController
import dragonBones.Armature
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rect2
import yo.lib.gl.creature.CreatureBody as ArmatureBody

class ArmatureAnimationController(
    private val container: DisplayObjectContainer,
    private val armatureBody: ArmatureBody,
) : AnimationController(container) {
    /**
     * Null until selectProfile() runs, so no onFinish is emitted before a profile is chosen.
     */
    private var armature: Armature? = null

    private val loopListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            onFinish.emit(null)
        }
    }


    override fun dispose() {
        // Only detaches the loop listener; the body is left as it is.
        armature?.removeEventListener("loopComplete", loopListener)
    }

    override fun getBounds(): Rect2 {
        return Rect2(0f, 0f, 0f, 0f)
    }

    override fun playAnimation(index: Int, name: String, loop: Boolean, reverse: Boolean, t0: Float, dt: Float) {
        // The name is set before starting so that the start uses the new animation.
        armatureBody.setAnimationName(name)
        armatureBody.startAnimation()
    }

    override fun setPlaying(playing: Boolean) {
        armatureBody.setPlay(playing)
    }

    override fun selectProfile(id: String) {
        // Detaching first keeps the replaced armature from emitting onFinish; the null-safe calls
        // cover the first selection and a null result.
        armature?.removeEventListener("loopComplete", loopListener)
        armature = armatureBody.selectArmature(id)
        armature?.addEventListener("loopComplete", loopListener)
    }
}
