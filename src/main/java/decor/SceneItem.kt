package decor

import landscape2.ChangeFlags
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * A decoration placed in a landscape scene (a seasonal or holiday item). It is an actor on its own
 * container, placed by world or screen coordinates, and lit like the landscape at its distance
 * (the display object's distance, else its world z) whenever the light changes while it is added.
 */
class SceneItem(view: LandscapeView) : LandscapeActor(view, DisplayObjectContainer()) {
    private val onContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = value.value as ChangeFlags
            if (delta.allChanged || delta.lightChanged) {
                updateLight()
            }
        }
    }

    override fun doAdded() {
        super.doAdded()
        landscapeView.context.changeEvent.add(onContextChange)
        updateLight()
    }

    override fun doRemoved() {
        landscapeView.context.changeEvent.remove(onContextChange)
        super.doRemoved()
    }

    fun updateLight() {
        val d = if (!distance.isNaN()) distance else getWorldZ() / landscapeView.vectorScale
        val ct = content.requestColorTransform()
        landscapeView.context.findColorTransform(ct, d)
        content.applyColorTransform()
    }
}
