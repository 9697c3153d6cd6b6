/*
 * Shows a skinned text tooltip beside a target rectangle and fades it with one reusable alpha
 * tween. show and hide record the wanted visibility, and updateFade combines it with the optional
 * target control's visibility before fadeTo runs the tween. A fade that ends at zero alpha calls
 * finish, which detaches the tooltip and dispatches closeEvent. Stage add builds the text layout
 * and registers the listeners, and stage removal undoes this and also finishes.
 */
package tooltip

import animator.AnimationEvent
import animator.AnimationListener
import animator.FadeAnimation
import app.layout2.Control
import app.menu.FontStyle
import app.menu.TextFieldFactory
import app.tween.props.PropertyTweens
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.RsMotionEvent
import app.layout.HorizontalLayout
import timer.DelayTimer

class Tooltip : LabelControl() {
    /**
     * The listeners set this to UI_DRAGGING or UI_DISPLAY_TIME_EXPIRES just before hiding. A
     * direct hide call leaves the previous value, which starts at 0.
     */
    @JvmField
    var dismissReason = 0
    private lateinit var _tooltipSkin: TooltipSkin
    private var text: String? = null
    private var layout: TooltipLayout? = null
    lateinit var fontStyle: FontStyle
    private lateinit var targetRectangle: Rect2
    private var fadeAnimation: FadeAnimation? = null
    private var delayTimer: DelayTimer? = null
    private var target: Control? = null
    private var wantVisible = false
    private var isFinished = false

    private val closeEvent = TooltipEvent()
    @JvmField
    var eventDispatcher = Signal()
    private var align = 2;
    private var padding = 8
    private var margin = 8
    private var gap = 2

    private val fadeDuration = 1000L
    /**
     * -1 means doStageAdded starts no timer. Any other value is the delay after which
     * timerListener hides the tooltip.
     */
    private var showDelay: Long = -1

    private val motionListener = object : EventListener<RsMotionEvent> {
        override fun onEvent(event: RsMotionEvent) {
            // close tooltip if drag occurs
            if (event.isRelease()) {
                dismissReason = UI_DRAGGING
                hide()
            }
        }
    }
    private val timerListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            dismissReason = UI_DISPLAY_TIME_EXPIRES
            hide()
        }
    }

    private val targetListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            updateFade()
        }
    }

    init {
        isVisible = false
        alpha = 0.0f
    }

    /**
     * Keeps alpha in step with visibility, so a direct visibility change skips the fade. fadeTo
     * and its end listener call super.setVisible instead, which leaves the tweened alpha alone.
     */
    override fun setVisible(value: Boolean) {
            super.setVisible(value)
            alpha = if (value) 1.0f else 0.0f
        }

    inner class TooltipEvent: Event("RsTooltip") {
        private var tooltip = this@Tooltip
    }

    private fun fadeTo(value: Boolean) {
        // A hidden tooltip has nothing to fade out, so no tween runs.
        if (!this.isVisible && !value) return

        val animation = fadeAnimation
        if (animation != null) {

            if (animation.isRunning()) {
                animation.cancel()
            }
        }
        var result = fadeAnimation
        if (result == null) {
            result = PropertyTweens.alphaProperty(this)
            result.duration = fadeDuration
            fadeAnimation = result
            result.addListener(object: AnimationListener {
                override fun onAnimationEnd(animation: AnimationEvent) {
                    // Cancelled tweens are ignored, so only a completed fade decides visibility. A
                    // fade that ends at alpha 0 hides and finishes the tooltip.
                    if (animation.canceled) return
                    super@Tooltip.setVisible(!(alpha == 0f))
                    if (!isVisible) {
                        finish()
                    }
                }
            })
        }
        result.setFloatValue(if (value) 1f else 0f)
        // Fading in makes the tooltip visible through super, so alpha is not forced to 1 before
        // the tween runs.
        if (value) {
            super.setVisible(true)
        }
        result.start()
    }

    private fun finish() {
        if (isFinished) return
        isFinished = true
        parent?.removeChild(this)
        eventDispatcher.dispatch(closeEvent)
    }

    private fun updateFade() {
        var isVisible = wantVisible
        val target = this.target
        if (target != null) {
            isVisible = isVisible && target.isVisible
            // A hidden target hides the tooltip at once with no fade, and finish is not called
            // here.
            if (!target.isVisible) {
                val animation = fadeAnimation
                if (animation != null) {
                    if (animation.isRunning()) {
                        animation.cancel()
                    }
                }
                this.isVisible = false
                return
            }
        }
        fadeTo(isVisible)
    }

    fun hide() {
        wantVisible = false
        // If tooltip target is not visible we want to remove tooltip immediately
        target?.let {
            if (!it.isVisible) {
                finish()
                return
            }
        }
        updateFade()
    }

    fun show() {
        wantVisible = true
        updateFade()
    }

    fun setAlign(value: Int) {
        if (align == value) return
        align = value
        invalidate()
    }

    fun setMargin(value: Int) {
        if (margin == value) return
        margin = value
        invalidate()
    }


    fun setSkinColor(value: Int) {
        tooltipSkin.color = value
    }

    fun setTarget(value: Control?) {
        // Swaps listeners only while on stage, because doStageAdded and doStageRemoved handle
        // targetListener otherwise.
        if (stage != null) {
            target?.visibilityChanged?.remove2(this.targetListener)
        }
        target = value
        if (stage != null) {
            value?.visibilityChanged?.add2(this.targetListener)
        }
    }

    fun attachTo(value: Rect2) {
        val y: Int
        targetRectangle = value
        val stage = requireStage()
        val density = stage.getUiManager().dpiScale
        val margin = (margin * density).toInt()
        validate()
        // Centres the tooltip on the target. For example, target x 100, width 40 and tooltip width
        // 120 give x = 100 + 20 - 60 = 60.
        var x = (value.x + value.width / 2.0f - width / 2.0f).toInt()

        // align 1 places the tooltip above the target, align 2 below it
        y = if (align == 1) {
            (value.y - height).toInt() - (tooltipSkin.pointer.height + gap * density).toInt()
        } else if (align == 2) {
            (value.y + value.height).toInt() + (tooltipSkin.pointer.height + gap * density).toInt()
        } else {
            throw Error("Unexpected align=" + this.align)
        }

        // Clamps the position inside the view with a density-scaled margin. With margin 8 and
        // dpiScale 2 the gap is 16, so in a 200-wide view a 120-wide tooltip gets x from 16 to 200
        // - 120 - 16 = 64.
        if (x < margin) {
            x = margin
        }
        val right = (stage.getViewWidth() - width - margin.toFloat()).toInt()
        if (x > right) {
            x = right
        }
        var y2 = y
        if (y2 < margin) {
            y2 = margin
        }
        val bottom = (stage.getViewHeight() - height - margin.toFloat()).toInt()
        if (y2 > bottom) {
            y2 = bottom
        }
        this.x = x.toFloat()
        this.y = y2.toFloat()
        val pointer = tooltipSkin
        // The pointer x is relative to the tooltip's left edge, so after clamping it still points
        // at the target centre. In the example above it is 100 + 20 - 60 = 60.
        pointer.setPointerX(targetRectangle.x + (targetRectangle.width / 2).toFloat() - x.toFloat())
        pointer.setAlign(align)
    }

    fun setText(value: String?) {
        text = value
        layout?.setText(value)
    }

    fun setShowDelay(value: Long) {
        showDelay = value
    }

    var tooltipSkin: TooltipSkin
        get() = _tooltipSkin
        set(value) {
            _tooltipSkin = value
            this.setDefaultSkin(value)
        }

    override fun doInit() {
        super.doInit()
        isInteractive = true
    }

    override fun doStageAdded() {
        super.doStageAdded()
        isFinished = false

        val stage = requireStage()
        val density = stage.getUiManager().dpiScale
        val labelTextField = TextFieldFactory.create(this.fontStyle)
        val layout = TooltipLayout(labelTextField)
        (layout.getLayout() as HorizontalLayout).setPadding(padding * density)
        val text = text
        if (text != null) {
            layout.setText(text)
        }
        setContent(layout)
        // The text's maxWidth loses the scaled padding on both sides. maxWidth 300, padding 8 and
        // dpiScale 2 leave 300 - 32 = 268.
        if (!maxWidth.isNaN()) {
            layout.text.maxWidth = maxWidth - padding * 2 * density
        }
        this.layout = layout
        if (showDelay != -1L) {
            val timer = DelayTimer(showDelay, 1)
            timer.onTick.add2(timerListener)
            timer.start()
            delayTimer = timer
        }
        target?.visibilityChanged?.add2(targetListener)
        onMotion.add2(motionListener)
    }

    override fun doStageRemoved() {
        onMotion.remove2(motionListener)
        delayTimer?.onTick?.remove2(timerListener)
        delayTimer = null
        // Cancelling before disposal keeps the end listener from running, and a later fade creates
        // a new tween.
        fadeAnimation?.let { fadeAnimation ->
            fadeAnimation.cancel()
            fadeAnimation.dispose()
            this@Tooltip.fadeAnimation = null
        }
        super.doStageRemoved()
        target?.visibilityChanged?.remove2(targetListener)
        // Runs after the listeners are removed, so closeEvent is dispatched even when the tooltip
        // leaves the stage without a fade. isFinished stops a second dispatch.
        finish()
    }

    companion object {
        private const val UI_DRAGGING = 2
        private const val UI_DISPLAY_TIME_EXPIRES = 1
    }
}
