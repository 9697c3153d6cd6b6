package skyview

import landscape2.LandscapeContext
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.Box
import sky.SkyModel

/**
 * A layer of the sky (sun, moon, stars, planes, clouds): a box sized by its parent that hears its
 * sky model's changes while it is on the stage.
 */
open class SkyLayer(val sky: Sky) : Box() {
    private val deltaListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            onDelta(value as DeltaEvent)
        }
    }

    fun getSkyModel(): SkyModel = sky.getModel()

    val model: SkyModel
        get() = sky.getModel()

    val landscape: LandscapeContext
        get() = sky.context

    fun getLandscapeContext(): LandscapeContext = sky.context

    /**
     * Sizes the sky layers inside this one to it.
     */
    protected fun updateLayout() {
        for (child in children) if (child is SkyLayer) child.setSize(width, height)
    }

    /**
     * A sky layer only holds its actors: taps go to them and pass through the rest of it.
     */
    override fun wantHitTest(): Boolean = false

    /**
     * Play reaches the sky layers inside this one.
     */
    override fun doContentPlay(play: Boolean) {
        for (child in children) if (child is SkyLayer) child.setContentPlay(play)
    }

    protected open fun onDelta(e: DeltaEvent) {
    }

    override fun doStageAdded() {
        super.doStageAdded()
        getSkyModel().eventDispatcher.add2(deltaListener)
    }

    override fun doStageRemoved() {
        getSkyModel().eventDispatcher.remove2(deltaListener)
        super.doStageRemoved()
    }
}
