/*
 * Shows a guide tooltip pointing at a TextControl and takes over the button's tap action until the
 * guide ends. Call setLabelText before show(): it closes any guide already on the button, builds
 * and anchors the tooltip, and registers stage pointer, active-change and root after-layout
 * listeners. A tap on the button runs the callback and ends the guide with reason 2, close() ends
 * it with reason 1, and a motion outside the button either closes the guide or only hides the
 * tooltip, depending on action. dismiss() undoes everything show() set up and then reports the
 * reason through eventDispatcher.
 */
package app.tooltip

import app.screen.Screen
import app.screen.TextControl
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.RsMotionEvent
import settings.AppSettings
import i18n.Strings
import tooltip.Tooltip

class ButtonGuideTooltip(private val button: TextControl, private val tapCallback: (() -> Unit)?) {
    companion object {
    }
    @JvmField
    val eventDispatcher = Signal()
    private lateinit var tooltip: Tooltip

    // what a tap outside the button does: 1 closes the guide, 2 only hides the tooltip
    @JvmField
    var action = 1
    private lateinit var labelText: String
    private var listeningPointer = false


    private val point = MutablePoint()


    /**
     * Registered with addOnce in show(), so only the first event from the tooltip is checked; the
     * guide closes only if the tooltip's state is 2 at that moment.
     */
    private val tooltipListener = EventListener {
        if (tooltip.state == 2) {
            close()
        }
    }

    /**
     * Motion on the button itself is ignored so that the tap reaches dismissAction instead; any
     * other motion unregisters this listener, so with action 2 the tooltip stays hidden while the
     * guide stays attached to the button.
     */
    private val pointerListener: EventListener = EventListener { event: Event ->
        if ((event as RsMotionEvent).hitTarget == button) {
            return@EventListener
        }
        val stage = findRootContainer().requireStage()
        if (listeningPointer) {
            stage.input.onMotion.remove2(pointerListener)
            listeningPointer = false
        }
        when (action) {
            2 -> tooltip.setVisible(false)
            1 -> close()
            else -> throw RuntimeException("Unexpected action")
        }

    }
    /**
     * The tooltip is shown while the stage is active, or always when the hide-when-inactive flag
     * is off; when it becomes visible it is re-anchored to the button's current position.
     */
    private val visibilityListener = EventListener {
        val visible = if (tooltip.requireStage().isActive || !AppSettings.FeatureFlags.hideTooltipsWhenInactive()) {
            true
        } else {
            false
        }
        tooltip.setVisible(visible)
        if (visible) {
            val bounds = computeTooltipBounds()
            tooltip.attachTo(bounds)
        }
    }

    /**
     * Re-anchors after every root layout so the tooltip follows the button when it moves.
     */
    private val afterLayoutListener: EventListener = EventListener {
        val bounds = computeTooltipBounds()
        tooltip.attachTo(bounds)
    }

    /**
     * The button's default action runs only when no tapCallback was given; either way the guide
     * then ends with reason 2.
     */
    private val dismissAction: () -> Unit = {
        tapCallback?.let { it() } ?: button.defaultAction()
        dismiss(2)
    }


    /**
     * Maps the button's local origin to global coordinates through the shared point and sizes the
     * rect to the button; a button at global y -100 with height 48 ends at -52, so it is pinned at
     * y -48.
     */
    private fun computeTooltipBounds(): Rect2 {
        point.x = 0f
        point.y = 0f
        button.localToGlobal(point, point)
        val bounds = Rect2(point.x, point.y, button.width, button.height)

        if (bounds.y + bounds.height < 0) {
            bounds.y = 0 - bounds.height
        }
        // A button scrolled fully left of the screen is pinned to sit just left of it, at minus its
        // width.
        if (bounds.x + bounds.width < 0) {
            bounds.x = 0 - bounds.width
        }

        return bounds
    }

    /**
     * Restores the button's own tap action and listeners before clearing buttonGuide, and
     * dispatches last, so handlers see the button back in its normal state.
     */
    private fun dismiss(reason: Int) {
        button.tapAction = button.defaultAction
        button.onGuideFinish()
        tooltip.dispose()
        if (listeningPointer) {
            findRootContainer().requireStage().input.onMotion.remove2(pointerListener)
            listeningPointer = false
        }
        findRootContainer().onAfterLayout.remove2(afterLayoutListener)
        findRootContainer().requireStage().onActiveChange.remove2(visibilityListener)
        button.buttonGuide = null
        eventDispatcher.dispatch(ButtonGuideEvent(this, reason))
    }

    private fun findRootContainer(): Screen = button.controller.ui.root

    fun close() {
        dismiss(1)
    }

    fun setLabelText(text: String) {
        labelText = text
    }

    /**
     * Any guide already on the button is closed first, so a button holds at most one guide;
     * labelText is lateinit, so show() throws if setLabelText was not called.
     */
    fun show() {
        button.buttonGuide?.close()
        button.buttonGuide = this
        button.tapAction = dismissAction
        button.onGuideStart()
        findRootContainer().onAfterLayout.add2(afterLayoutListener)

        val rootContainer = button.controller.ui.root
        val stage = rootContainer.requireStage()
        val scale = stage.display.scale

        val tooltip = Tooltip()
        tooltip.eventDispatcher.addOnce(tooltipListener)
        // Max width scales with display density, e.g. scale 2 gives 600.
        tooltip.setMaxWidth(300 * scale)
        tooltip.setText(Strings.format(labelText))
        this.tooltip = tooltip
        rootContainer.addChild(tooltip)
        val bounds = computeTooltipBounds()
        this.tooltip.attachTo(bounds)

        if (stage.isActive || !AppSettings.FeatureFlags.hideTooltipsWhenInactive()) {
            this.tooltip.show()
        } else {
            this.tooltip.hide()
        }

        // The flag lets pointerListener and dismiss() remove the motion listener only once.
        listeningPointer = true
        stage.input.onMotion.add2(pointerListener)
        stage.onActiveChange.add2(visibilityListener)
    }

    /**
     * Carries the guide and the reason it ended: 1 from close(), 2 from a tap on the button.
     */
    class ButtonGuideEvent(val controller: ButtonGuideTooltip, val action: Int) : Event("buttonGuide")

}
