/*
 * Wraps a TimeLabel for the given moment and sizes the control's width from the pixel ratio and
 * the current time format. When BuildFlags.liveUpdates is set, the width is recomputed on each
 * DelayTimers change while the control is on stage.
 */
package app.landscape.widget

import tooltip.LabelControl
import app.bridge.BuildFlags
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.time.Moment
import settings.AppSettings
import timer.DelayTimers
import kotlin.math.ceil

class TimeIndicator(moment: Moment) : LabelControl(TimeLabel(moment)) {
    private var wrapper: DisplayObjectContainer? = null
    private var useWrapper = false

    init {
        name = "timeIndicator"
    }

    private fun updateSize() {
        val uiManager = requireStage().uiManager
        val pixelRatio = uiManager.getPixelRatio()
        var size = 100f * pixelRatio
        // With pixel ratio 2, the short format gives 200 and the long format gives 240.
        if (!DelayTimers.current().isShortFormat()) size += 20f * pixelRatio
        val featureFlags = AppSettings.featureFlags
        // The first call that finds the feature flags unmarked marks them and enlarges the width
        // by 1.5, for example 240 to 360; later calls skip this.
        if (!featureFlags.isMarked()) {
            featureFlags.mark()
            size *= 1.5f
        }
        // The width is rounded up, and NaN is passed for the height.
        setSize(ceil(size), Float.NaN)
    }

    override fun activeChild(): DisplayObject? {
        return if (useWrapper) wrapper else getDefaultChild()
    }

    fun getTimeLabel(): TimeLabel {
        return getContent() as TimeLabel
    }

    fun setWrapper(value: DisplayObjectContainer?) {
        if (wrapper == value) return
        wrapper = value
        requestLayout()
    }

    private val tickListener = EventListener {
        // The resize runs through the thread controller rather than directly in the listener.
        getThreadController().execute {
            updateSize()
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        if (BuildFlags.liveUpdates) {
            DelayTimers.instance.onChange().add(tickListener)
        }
        updateSize()
    }

    override fun doStageRemoved() {
        if (BuildFlags.liveUpdates) {
            DelayTimers.instance.onChange().remove(tickListener)
        }
        super.doStageRemoved()
    }

}
