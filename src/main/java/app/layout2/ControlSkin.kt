/*
 * Draws a pressable control's background as one child display object whose tint and alpha follow
 * the pressed state. Color and alpha are resolved by priority: an explicit value, then a theme
 * property from the stage helper, then a fixed default; refresh and setPressed push the result
 * onto the body. Setting a theme key subscribes refresh to the helper's change event, so theme
 * changes repaint the skin. startHighlight replaces the tint with a timer-driven pulse of the
 * theme highlight color until stopHighlight. The timer and the subscription follow stage add and
 * removal.
 */
package app.layout2

import animator.FadeAnimation
import core.Clock
import log.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.Box
import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import timer.DelayTimer
import kotlin.math.abs

/**
 * Skin behind a pressable control. Tints its body with the theme color and alpha of the
 * normal or pressed state, and can pulse the body with the theme highlight color.
 */
class ControlSkin(
    body: DisplayObject = ColorRect(),
) : Box(), Pressable {

    private var body: DisplayObject = body
    private var pressed: Boolean = false

    private var normalBackgroundKey: String? = null

    private var normalColorKey: String? = null

    // -1 means "take the color from the theme"
    private var normalColor: Int = -1
    /**
     * NaN means computeAlpha falls back to the theme property or 1 while not pressed; any other
     * value overrides the theme.
     */
    var normalAlpha: Float = Float.NaN

    private var dense: Boolean = false

    private var pressedBackgroundKey: String? = null

    private var pressedColorKey: String? = null

    private var pressedColor: Int = -1
    private var pressedAlpha: Float = Float.NaN

    /**
     * Net count of key setter calls: each non-null key adds one and each null key subtracts one.
     * refreshListener stays on the helper's changedEvent while this count is nonzero.
     */
    private var highlightCount: Int = 0
    private var currentColor: Int = 0

    private var appliedColor: Int = 0xFFFFFF
    private var currentAlpha: Float = 0f
    private var lastAlpha: Float = 0f

    private var pressTween: FadeAnimation? = null
    private var releaseTween: FadeAnimation? = null

    var highlighting: Boolean = false
        private set
    private var timer: DelayTimer? = null
    private var startTime: Long = 0
    private val duration: Int = 250
    private val cyclePeriod: Long = 3000

    init {
        addChild(body)
    }

    override fun doLayout() {
        DisplayUtil.setSizeOf(body, width, height)
        if (body.scale == -1f) body.x = DisplayUtil.widthOf(body)
    }

    override fun doStageAdded() {
        super.doStageAdded()

        // Each step here is undone in doStageRemoved, so the two methods must stay symmetric or
        // listeners and the timer outlive the stage.
        val helper = stage!!.helper
        if (highlightCount != 0) {
            helper.changedEvent.add(refreshListener)
        }

        if (highlighting) {
            timer!!.start()
            startTime = Clock.now()
        }

        // Applies state that was set while off stage, since setPressed and refresh return early
        // without a stage.
        refresh()
    }

    override fun doStageRemoved() {
        val helper = stage!!.helper
        if (highlightCount != 0) {
            helper.changedEvent.remove(refreshListener)
        }

        if (highlighting) {
            timer!!.stop()
        }

        super.doStageRemoved()
    }

    override fun doDispose() {
        highlighting = false
        timer?.stop()
        timer = null
        super.doDispose()
    }

    private val refreshListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            refresh()
        }
    }

    private val tickListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            pulse()
        }
    }

    fun setNormalBackgroundKey(v: String?) {
        if (normalBackgroundKey == v) return
        normalBackgroundKey = v
        updateListener(v)
    }

    fun setNormalColorKey(v: String?) {
        if (normalColorKey == v) return
        normalColorKey = v
        updateListener(v)
    }

    fun setNormalColor(color: Int) {
        normalColor = color
    }

    fun setDense(v: Boolean) {
        if (dense == v) return
        dense = v
        refresh()
    }

    fun setPressedAlpha(v: Float) {
        pressedAlpha = v
    }

    fun setPressedBackgroundKey(v: String?) {
        if (pressedBackgroundKey == v) return
        pressedBackgroundKey = v
        updateListener(v)
    }

    fun setPressedColor(color: Int) {
        pressedColor = color
    }

    /**
     * The new state is stored even off stage before returning without drawing; the refresh in
     * doStageAdded applies it later.
     */
    override fun setPressed(value: Boolean) {
        if (pressed == value) return
        pressed = value

        val stage = stage ?: return
        val uiColor = computeColor()
        val uiAlpha = computeAlpha()
        currentColor = uiColor
        currentAlpha = uiAlpha

        pressTween?.let { if (it.isRunning()) it.cancel() }
        releaseTween?.let { if (it.isRunning()) it.cancel() }

        applyAlpha(uiAlpha)
        applyColor(uiColor)
    }

    fun setPressedColorKey(v: String?) {
        if (pressedColorKey == v) return
        pressedColorKey = v
        updateListener(v)
    }

    private fun applyAlpha(value: Float) {
        if (lastAlpha == value) return
        lastAlpha = value
        body.alpha = value
    }

    fun refresh() {
        val stage = stage ?: return
        val uiColor = computeColor()
        val uiAlpha = computeAlpha()

        currentColor = uiColor
        currentAlpha = uiAlpha

        if (highlighting) {
            pulse()
        } else {
            pressTween?.let { if (it.isRunning()) it.cancel() }
            releaseTween?.let { if (it.isRunning()) it.cancel() }
            // pulse writes body.alpha and body.color without updating lastAlpha or appliedColor,
            // so those caches can be stale after a highlight. Writing the body directly first
            // keeps it correct even when applyAlpha or applyColor return early.
            body.alpha = uiAlpha
            body.color = uiColor

            applyAlpha(uiAlpha)
            applyColor(uiColor)
        }
    }

    fun applyColor(color: Int) {
        // Throws if Clock has no thread controller, and returns without drawing when that
        // controller has no event dispatcher.
        val threadController = Clock.threadController()!!
        if (threadController.eventDispatcher == null) return
        if (appliedColor == color) return
        appliedColor = color
        body.color = color
    }

    /**
     * Resolves by priority: the state's explicit alpha if not NaN, then the theme float
     * (denseBackgroundAlpha when dense, else the state's background key) if not NaN, then 1. For
     * example, not pressed with normalAlpha NaN, dense, and a theme value of 0.5 gives 0.5.
     */
    private fun computeAlpha(): Float {
        val stage = stage!!
        val helper = stage.helper
        if (pressed) {
            if (!pressedAlpha.isNaN()) return pressedAlpha
            var value = if (dense) {
                helper.getFloatProperty("denseBackgroundAlpha")
            } else {
                helper.getFloatProperty(pressedBackgroundKey)
            }
            if (!value.isNaN()) return value
        } else {
            if (!normalAlpha.isNaN()) return normalAlpha
            var value = if (dense) {
                helper.getFloatProperty("denseBackgroundAlpha")
            } else {
                helper.getFloatProperty(normalBackgroundKey)
            }
            if (!value.isNaN()) return value
        }
        return 1f
    }

    /**
     * Same priority with -1 as the unset marker: explicit color, then the theme int under the
     * state's color key, then white. Dense has no effect on color.
     */
    private fun computeColor(): Int {
        val stage = stage!!
        val helper = stage.helper
        if (pressed) {
            if (pressedColor != -1) return pressedColor
            var value = helper.getIntProperty(pressedColorKey)
            if (value != -1) return value
        } else {
            if (normalColor != -1) return normalColor
            var value = helper.getIntProperty(normalColorKey)
            if (value != -1) return value
        }

        return 0xFFFFFF
    }

    private fun pulse() {
        val stage = stage!!
        val helper = stage.helper
        val highlightColor = helper.getIntProperty("highlightColor")
        // f is the phase within the current cycle, from 0 up to just below 1, counted from
        // startTime.
        var f = ((Clock.now() - startTime) % cyclePeriod).toFloat() / cyclePeriod
        val count = 0.3f
        val n = count / 2
        // Alpha holds at 0.9 for phases between 0.15 and 0.85 and dips linearly to 0.2 at the
        // cycle boundary. At f = 0.9, (1.05 % 1) / 0.3 - 0.5 is about -0.33, doubled to 0.67,
        // giving 0.2 + 0.7 * 0.67 ≈ 0.67.
        val a = .2f + 0.7f * (if (f > n && f < 1 - n) 1f else abs(((f + n) % 1f / count) - .5f) * 2)
        body.alpha = a
        body.color = highlightColor
    }

    private fun updateListener(key: String?) {
        val delta = if (key == null) -1 else 1
        highlightCount += delta
        val stage = stage ?: return
        val helper = stage.helper
        // Only the 0→1 and 1→0 transitions touch the event. Off stage only the count changes, and
        // doStageAdded subscribes later if it is nonzero.
        if (highlightCount == 1) helper.changedEvent.add(refreshListener)
        else if (highlightCount == 0) helper.changedEvent.remove(refreshListener)
    }

    fun startHighlight() {
        if (highlighting) {
            Log2.warn("already highlighting")
            return
        }
        highlighting = true

        // The timer and its tick subscription are created once and reused across highlight
        // sessions.
        var timer = this.timer
        if (timer == null) {
            timer = DelayTimer(16)
            timer.tickSignal.add(tickListener)
            this.timer = timer
        }

        // Off stage the pulse waits for doStageAdded, which starts the timer.
        if (stage != null) timer.start()
        startTime = Clock.now()
        refresh()
    }

    fun stopHighlight() {
        if (!highlighting) {
            Log2.warn("Not highlighting yet")
            return
        }
        highlighting = false
        timer!!.stop()
        refresh()
    }
}
