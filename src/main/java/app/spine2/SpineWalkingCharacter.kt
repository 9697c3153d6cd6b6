/*
 * Builds a walking landscape character around a SpineActor. The constructor scales the content to
 * 0.3, sets the walk animation and speed, and starts a looping idle on track 0. It then activates
 * the character and sets the animation mixes. A tap plays a half-speed jump on track 1 and then
 * sets that track to empty. Each light update then sets the goggles slot colour.
 */
package app.spine2

import app.character.LandscapeCharacter
import app.spine.SpineActor
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.spine.SpineAnimationStateListener
import yo.lib.mp.gl.landscape.core.LandscapeView

class SpineWalkingCharacter(landscapeView: LandscapeView, spineObject: SpineActor) : LandscapeCharacter(landscapeView, SpineCharacterController(spineObject)) {

    init {
        content.setScale(0.3f)
        setWalkAnimation("walk")
        setWalkSpeed(500f)
        spineObject.setAttachment("mouth", "mouth-grind")
        controller.setSkinName("profile")
        controller.playAnimation(0, "idle", true, false)
        activate()
        spineObject.setDefaultMix(0.1f)
        spineObject.setMix("walk", "jump", 0.2f)
        spineObject.setMix("jump", "walk", 0.4f)
        spineObject.setMix("jump", "run", 0.25f)
        spineObject.setMix("walk", "shoot", 0.0f)
        spineObject.setMix("run", "walk", 0.5f)

        spineObject.animationState.setListener(AnimationStateListener())
    }

    override fun doTap(e: PixiEvent) {
        spineObject.playAnimation(1, "jump", false, false, 1f, 0.5f)
        spineObject.setEmptyAnimation(1, true, 0.5f)
    }

    override fun updateLight() {
        super.updateLight()
        spineObject.setSlotColor("goggles", floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f))
    }

    class AnimationStateListener : SpineAnimationStateListener()

    /**
     * Casts content to SpineActor on every read. Inside init, the constructor parameter of the
     * same name is used instead.
     */
    private val spineObject : SpineActor
        get() {
            return content as SpineActor
        }
}
