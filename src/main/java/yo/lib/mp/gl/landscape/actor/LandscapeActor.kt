/*
 * Ties a 2D actor to a landscape view so that it plays only while the landscape context plays and
 * the actor is not simulating play. The projector is copied from the view once, at construction.
 * Adding the actor to the stage syncs its play state, subscribes to the context's play-change
 * event and takes the renderer's ticker. Removal stops play and undoes those steps before the base
 * class runs. Context, vector scale and weather all come through the view's context.
 */
package yo.lib.mp.gl.landscape.actor

import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.Actor2d
import rs.lib.mp.pixi.DisplayObject
import landscape2.LandscapeContext
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.weather.MomentWeather

open class LandscapeActor(
    var landscapeView: LandscapeView,
    displayObject: DisplayObject,
) :
    Actor2d(displayObject) {
    private var isInsideStageAdded = false

    private val onStagePlayChange = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            // Play-change events can still arrive after disposal, and this guard keeps a disposed
            // actor from updating its play state.
            if (isDisposed) return
            handleStagePlayChange()
        }
    }

    init {
        projector = if (landscapeView.hasProjector) landscapeView.projector else null
    }

    private fun handleStagePlayChange() {
        updatePlayState()
    }

    fun getContext(): LandscapeContext {
        return this.landscapeView.context
    }

    fun getLandscapeVectorScale() = this.landscapeView.vectorScale

    val context: LandscapeContext
        /**
         * JvmName keeps this getter from clashing on the JVM with the getContext() method, and the
         * two properties below do the same.
         */
        @JvmName("contextProperty") get() = getContext()

    val landscapeVectorScale: Float
        @JvmName("landscapeVectorScaleProperty") get() = getLandscapeVectorScale()

    val weather: MomentWeather
        @JvmName("weatherProperty") get() = getWeather()

    override fun doStageAdded() {
        super.doStageAdded()
        updatePlayState()

        val context = getContext()
        context.onPlayChange.add(onStagePlayChange)
        ticker = context.renderer.ticker
    }

    override fun doStageRemoved() {
        val landscapeView = this.landscapeView
        setPlay(false)

        getContext().onPlayChange.remove(onStagePlayChange)
        ticker = null
        super.doStageRemoved()
    }

    override fun setPlaySimulation(value: Boolean) {
        super.setPlaySimulation(value)
        updatePlayState()
    }

    private fun updatePlayState() {
        // For example, if the context plays while play simulation is on, this gives
        // setPlay(false).
        setPlay(getContext().isPlay() && !isPlaySimulation())
    }

    open fun getWeather(): MomentWeather {
        return getContext().getWeather()
    }
}
