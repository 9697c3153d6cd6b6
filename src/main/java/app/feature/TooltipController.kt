/*
 * Shows a highlighted tooltip beside an anchor button once the inherited timer launches, and
 * finishes the guide when the tooltip reports an event. launch() logs the analytics event and
 * posts attachTooltip to the GL thread, which creates the tooltip and registers listeners on the
 * anchor, the layout view and its stage. detachTooltip, posted from onStop, removes the same
 * listeners and disposes the tooltip. Layout passes reposition the tooltip, pressing the anchor
 * hides it, and tooltip events may mark the feature seen before ending the guide.
 */
package app.feature

import app.bridge.Analytics
import core.Clock
import app.model.GuideController
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import app.layout2.ControlSkin
import app.layout2.ButtonControl
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.pixi.Rect2
import tooltip.Tooltip
import yo.lib.mp.model.options.GeneralOptions

abstract class TooltipController(host: GuideController) : TimedLaunchController(host) {
    protected abstract val anchor: ButtonControl
    var tooltipText: String? = null
    var featureName: String? = null
    var analyticsName: String? = null
    protected lateinit var tooltip: Tooltip
    protected var tooltipRequested = false
    private val tmpPoint = MutablePoint()

    /**
     * Converts the button's local origin to global coordinates; if the rect lies wholly above or
     * left of the screen, it is shifted so its far edge sits at 0. For example, y=-80 with
     * height=40 gives a bottom of -40, so y becomes -40. Writes into the shared tmpPoint.
     */
    private fun computeTooltipRect(button: ButtonControl): Rect2 {
        val point = tmpPoint
        point.x = 0f
        point.y = 0f
        button.localToGlobal(tmpPoint, tmpPoint)
        val rect = Rect2(tmpPoint.x, tmpPoint.y, button.width, button.height)
        if (rect.y + rect.height < 0) {
            rect.y = 0 - rect.height
        }
        if (rect.x + rect.width < 0) {
            rect.x = 0 - rect.width
        }
        return rect
    }

    private fun detachTooltip() {
        // There is nothing to undo when launch never reached attachTooltip.
        if (!::tooltip.isInitialized) return
        val screen = layoutView
        val anchor = anchor
        anchor.pressed.remove(disposeListener)
        val skin = anchor.upSkin as ControlSkin
        skin.stopHighlight()
        screen.onAfterLayout.remove(tooltipLayoutListener)
        screen.requireStage().eventDispatcher.remove(tooltipStageListener)
        tooltip.eventDispatcher.remove(featureListener)
        tooltip.dispose()
    }

    private fun attachTooltip() {
        val screen = layoutView
        val scale = screen.requireStage().getMetrics().getScale()
        val anchor = anchor
        val skin = anchor.upSkin as ControlSkin
        skin.startHighlight()
        tooltip = Tooltip()
        tooltip.eventDispatcher.add(featureListener)
        tooltip.setText(tooltipText)
        tooltip.setShowDelay(10000)
        // The width cap grows with the stage scale: 250 at scale 1, 500 at scale 2.
        tooltip.maxWidth = 250f * scale
        tooltip.setTarget(anchor)
        tooltip.show()
        screen.addChild(tooltip)
        val rect = computeTooltipRect(anchor)
        tooltip.attachTo(rect)
        anchor.pressed.add(disposeListener)
        screen.onAfterLayout.add(tooltipLayoutListener)
        screen.requireStage().eventDispatcher.add(tooltipStageListener)
    }

    override fun launch() {
        analyticsName?.let { Analytics.logEvent(it, null) }
        window.glThreadController.post {
            if (this@TooltipController.isDisposed) return@post
            attachTooltip()
        }
    }

    override fun onStop() {
        super.onStop()
        window.glThreadController.post {
            detachTooltip()
        }
    }

    private val disposeListener = TooltipDisposeListener()

    private inner class TooltipDisposeListener : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            hideTooltip()
        }
    }

    private fun TooltipDisposeListener.hideTooltip() {
        tooltip.hide()
    }


    private val tooltipLayoutListener = TooltipLayoutListener()

    private inner class TooltipLayoutListener : EventListener<Event?> {
        override fun onEvent(event: Event?) {
            repositionTooltip()
        }
    }

    private fun repositionTooltip() {
        val button = anchor
        val rect = computeTooltipRect(button)
        // Repositions only while the tooltip is on a stage.
        if (tooltip.stage != null) {
            tooltip.attachTo(rect)
        }
    }

    private val featureListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            // dismissReason is read here, before the post, and only a value of 2 marks the feature
            // seen; finishGuide then runs on the Clock thread, and only if the guide is still
            // active.
            val isFeatureDismissed = tooltip.dismissReason == 2
            Clock.thread().post {
                if (isFeatureDismissed) {
                    featureName?.let {
                        GeneralOptions.markFeatureSeen(it)
                    }
                }
                if (isActive) finishGuide()
            }
        }
    }

    private val tooltipStageListener = TooltipStageListener()

    private inner class TooltipStageListener : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            onTooltipRequested()
        }
    }

    private fun onTooltipRequested() {
        // Any stage event sets this flag for subclasses; nothing here clears it.
        tooltipRequested = true
    }

}
