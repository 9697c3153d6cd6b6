/*
 * Base actor for a creature in a landscape, with the CreatureBody's display object as its content.
 * When added, it pushes the play state to the body, subscribes to landscape context changes and
 * applies lighting; removal unsubscribes, and disposal also disposes the body. Light is refreshed
 * only when a change reports allChanged or lightChanged.
 */
package creature

import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.Rect2
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import landscape2.ChangeFlags as LandscapeContextDelta
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * A living creature.
 */
abstract class CreatureActor(landscapeView: LandscapeView, val bodyCon: CreatureBody) : LandscapeActor(landscapeView, bodyCon.body) {
    init {
        isInteractive = true
        isZOrderUpdateEnabled = true
    }

    private fun onLandscapeContextChange(e: DeltaEvent?) {
        // The cast throws if the event is null or carries another value type.
        val delta = e?.value as LandscapeContextDelta
        if (delta.allChanged || delta.lightChanged) {
            updateLight()
        }
    }

    override fun doAdded() {
        super.doAdded()
        bodyCon.onPlayChanged(isPlay)
        landscapeView.context.changeEvent.addLambda(this::onLandscapeContextChange)
        updateLight()
    }

    override fun doDispose() {
        super.doDispose()
        bodyCon.dispose()
    }

    override fun doPlayChange(play: Boolean) {
        bodyCon.onPlayChanged(isPlay)
    }

    override fun doRemoved() {
        super.doRemoved()
        landscapeView.context.changeEvent.removeLambda(this::onLandscapeContextChange)
    }

    protected fun updateHitRect() {
        val b = bodyCon.bounds
        val scale = content.scale
        // Bounds scaled by the content scale: bounds (10,20,30,40) at scale 0.5 give (5,10,15,20).
        hitRect = rs.lib.mp.pixi.Rect2(b.x * scale, b.y * scale, b.width * scale, b.height * scale)
    }

    open fun updateLight() {
        val projector = landscapeView.projector
        // Depth ratio for the light lookup, e.g. worldZ 500 with focalLength 1000 gives 0.5.
        val perspective = worldZ / projector.focalLength
        val cf = content.requestColorTransform()
        landscapeView.context.findColorTransform(cf, perspective)
        content.applyColorTransform()
    }
}
