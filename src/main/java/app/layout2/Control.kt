/*
 * A base UI control that keeps a clamped size, defers layout to a scheduled validation pass, and
 * takes part in stage focus and key handling. Size setters and child changes call invalidate,
 * which marks the control stale and, once it is on a stage, asks the stage helper to schedule
 * validation; validate then runs doValidate (by default doLayout) and clears the dirty flags. The
 * first stage add runs initialize (skin first, then doInit); every stage add also schedules
 * validation, registers focus and attaches the key listener, and removal undoes the last two.
 * Alpha fades share one lazily built tween whose listener hides the control after an uncancelled
 * fade to 0.
 */
package app.layout2

import animator.AnimationEvent
import animator.AnimationInterpolators
import animator.AnimationListener
import animator.FadeAnimation
import log.Log2
import app.bridge.ValueHolder
import app.tween.props.PropertyTweens
import math.FloatUtils.isEqual
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.KeyEvent2
import rs.lib.mp.pixi.Sizeable
import rs.lib.mp.pixi.Stage

open class Control : DisplayObjectContainer(), Sizeable {
    /**
     * Last value passed to setAlphaAnimated; a fade is skipped when it already equals the current
     * alpha.
     */
    private var targetAlpha = 0f
    /**
     * Built on the first fade that needs it and reused after that; doDispose cancels it and drops
     * it.
     */
    private var alphaTween: FadeAnimation? = null

    var tappable: Boolean = false
    /**
     * The size that getWidth reports; within this class only updateSize writes it, after the
     * explicit or min/max rule is applied.
     */
    var actualWidth = 0f
    protected var actualHeight = 0f
    override fun getWidth(): Float = actualWidth
    /**
     * Makes the width explicit, so later updateSize calls use it as it is and ignore minWidth and
     * maxWidth; the current height is passed along and clamped again unless it is explicit too.
     */
    override fun setWidth(value: Float) {
            if (isEqual(this.explicitWidth, value)) return
            this.explicitWidth = value
            this.updateSize(value, this.height, true)
        }
    override fun getHeight(): Float = actualHeight
    override fun setHeight(value: Float) {
            if (isEqual(this.explicitHeight, value)) return
            this.explicitHeight = value
            this.updateSize(this.width, value, true)
        }
    /**
     * NaN means there is no explicit width, so updateSize clamps the requested width between
     * minWidth and maxWidth.
     */
    var explicitWidth = Float.NaN
    protected var explicitHeight = Float.NaN
    /**
     * Changing a bound only schedules validation; actualWidth is not clamped again until
     * updateSize next runs.
     */
    var minWidth = 0f
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }
    var minHeight = 0f
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }
    var maxWidth = 2.1474836E9f
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }
    protected open val maxHeight = 2.1474836E9f
    var contentWidth = 0f
    var contentHeight = 0f
    /**
     * Fires only from setVisible, and only when visibility really changes.
     */
    val visibilityChanged = Signal<Event>()
    val sizeChanged = Signal<Event>()
    val initializedEvent = Signal()
    /** Dispatched each time the control is added to a stage, after it is set up there. */
    val onAddedToStage = Signal<Any?>()
    /**
     * Each signal sends a single ControlEvent that is created on its first dispatch and then
     * reused.
     */
    private val visibilityEventLazy = lazy { ControlEvent(this) }
    private val visibilityEvent: Event
        get() = this.visibilityEventLazy.value
    private val sizeEventLazy = lazy { ControlEvent(this) }
    private val sizeEvent: Event
        get() = this.sizeEventLazy.value
    private var initialized = false
    /**
     * Starts true; invalidate clears it and validate sets it again, so validating with nothing
     * changed returns at once.
     */
    private var validated = true
    /**
     * Subclasses can read these during doValidate; validate clears them only after doValidate
     * returns.
     */
    protected var invalidatedAll = false
    protected var layoutInvalid = false
    var focusable = false
        set(value) {
            if (field == value) return
            field = value
            val stage = this.stage
            if (stage != null) {
                (stage.helper.navigator as UiFocusManager).registerControl(this, value)
            }
        }
    open var isKeyListening = false
        set(value) {
            if (field == value) return
            field = value
            val stage = stage
            // Besides updating the navigator, the setter schedules a full relayout and attaches or
            // detaches the key listener through updateKeyListener.
            if (stage != null) {
                val navigator = stage.helper.navigator as UiFocusManager
                navigator.focusedControl_ = if (value) this else null
            }
            this.invalidateAll()
            updateKeyListener()
        }
    /**
     * Tracks whether keyListener is currently on the stage dispatcher, so it is never added twice.
     */
    private var keyListenerAttached = false
    /**
     * Forwards events from the stage dispatcher to the overridable onSelectKey and onKey hooks.
     */
    private val keyListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            // The stage's events carry its scrolls and scales too.
            val keyEvent = e as? KeyEvent2 ?: return
            val keyCode = keyEvent.keyCode
            // A press (action 0) of one of these four keys (D-pad centre, Enter, button A, right
            // thumb button) counts as a select action and goes only to onSelectKey. Every other
            // key event goes to onKey.
            if (keyEvent.action == 0 && (keyCode == 23 || keyCode == 66 || keyCode == 96 || keyCode == 107)) {
                this@Control.onSelectKey(keyEvent)
                return
            }
            this@Control.onKey(keyEvent)
        }
    }


    final var animationDuration: Long = 500
        set(value) {
            if (field == value) return
            field = value
            // Applies at once to an existing tween; a tween built later reads this value when it
            // is created.
            alphaTween?.duration = value
        }

    /**
     * Width and height are wrapped as ValueHolder objects. Writes accept any Number and go through
     * setWidth or setHeight, which makes the size explicit; a value that is not a Number throws
     * ClassCastException.
     */
    private val widthProperty: ValueHolder
    private val heightProperty: ValueHolder

    init {
        widthProperty = object : ValueHolder() {
            override fun writeValue(value: Any?) {
                width = (value as Number).toFloat()
            }

            override fun readValue(): Any = width
        }
        heightProperty = object : ValueHolder() {
            override fun writeValue(value: Any?) {
                height = (value as Number).toFloat()
            }

            override fun readValue(): Any = height
        }
        // Construction fails unless threadController reports the current thread as its own;
        // initialize repeats the same check.
        if (!threadController.isCurrentThread()) {
            throw RuntimeException("RsControl was created on the main thread")
        }
    }

     override fun setVisible(value: Boolean) {
            if (super.visible == value) return
            super.setVisible(value)
            visibilityChanged.dispatch(this.visibilityEvent)
        }

    protected open fun onSelectKey(e: KeyEvent2) {
    }

    protected open fun onKey(e: KeyEvent2) {
    }

    val isFocused: Boolean
        get() {
            // checkNotNull makes this throw IllegalStateException while the control is off the
            // stage.
            val navigator = checkNotNull(stage).helper.navigator as UiFocusManager
            return DisplayUtil.isDescendantOf(this, navigator.focusedControl_)
        }

    val isInitialized: Boolean
        get() = initialized

    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        // A child change can alter layout, so a full pass is scheduled.
        invalidateAll()
    }

    /**
     * Validates right away instead of waiting for the scheduled pass; it does nothing if the
     * control is already valid, disposed or off the stage.
     */
    fun apply() {
        this.validate()
    }

    override fun doDispose() {
        val tween = alphaTween
        if (tween != null) {
            // Listeners are removed before cancel, so the cancel never reaches
            // alphaAnimatorListener.
            tween.removeAllListeners()
            tween.cancel()
            alphaTween = null
        }
        super.doDispose()
    }

    protected open fun doInit() {}
    protected open fun doLayout() {}

    override fun doStageAdded() {
        // Initialization runs only on the first stage add, so doInit runs with a stage present and
        // the skin already applied.
        if (!initialized) {
            initialize()
        }
        // Now that stage is set, invalidate can schedule validation; an invalidation made off the
        // stage only cleared the validated flag.
        invalidate()
        if (focusable) {
            val stage = checkNotNull(stage)
            (stage.helper.navigator as UiFocusManager).registerControl(this, true)
        }
        updateKeyListener()
        onAddedToStage.dispatch(null)
    }

    override fun doStageRemoved() {
        // Relies on stage still being set when removal is reported; checkNotNull throws otherwise.
        val stage = checkNotNull(stage)
        if (keyListenerAttached) {
            stage.eventDispatcher.remove2(keyListener)
            // Reset so that updateKeyListener attaches the listener again on the next stage add.
            keyListenerAttached = false
        }
        if (focusable) {
            (stage.helper.navigator as UiFocusManager).registerControl(this, false)
        }
    }

    protected open fun doValidate() {
        doLayout()
    }

    override fun hitTest(x: Float, y: Float): Boolean {
        // hit area will reflect current size and/or content size
        var w = width
        var h = height
        // Content larger than the control is centred on it, so the box can start at a negative
        // offset. Example: width 100, height 40, content 120 by 30 gives left -10, top 0 and a box
        // of 120 by 40, so x hits between -10 and 110.
        var left = minOf(0f, w / 2f + 0f - contentWidth / 2f)
        var top = minOf(0f, h / 2f + 0f - contentHeight / 2f)
        w = maxOf(w, contentWidth)
        h = maxOf(h, contentHeight)
        return super.hitTest(x, y) || x > left && x < left + w && y > top && y < top + h
    }

    open fun invalidate() {
        // The flag is cleared even off the stage; scheduling waits until doStageAdded.
        this.validated = false
        if (this.stage == null) return

        threadController.checkThread()
        val stage = checkNotNull(stage)
        stage.helper.scheduleValidation(this)
    }

    open fun invalidateAll() {
        this.invalidatedAll = true
        invalidate()
    }

    private fun invalidateLayout() {
        layoutInvalid = true
        this.invalidate()
    }

    fun initialize() {
        if (!threadController.isCurrentThread()) {
            throw RuntimeException("RsControl was created on the main thread")
        }
        // Repeat calls log and return, so doInit runs at most once for each control.
        if (initialized) {
            Log2.i("RsControl.init() control is already initialized(), skipped, control=$this")
            return
        }
        val l = checkNotNull(Stage.getInstance())
        val helper = l.helper
        // The skin is applied before doInit, so doInit sees the paddings, fonts and skins that
        // applySkin assigned.
        checkNotNull(helper.controller).applySkin(this)
        initialized = true
        doInit()
        this.initializedEvent.dispatch(null)
    }

    fun setAlphaAnimated(value: Float) {
        // A running fade is cancelled before the new target is set; alphaAnimatorListener records
        // the cancel.
        if (alphaTween?.isRunning() == true) {
            alphaTween!!.cancel()
        }
        if (this.targetAlpha != value) {
            targetAlpha = value
        }
        // No fade runs when alpha already matches, for example a call with 1 on a fully opaque
        // control.
        if (targetAlpha == this.alpha) return
        // A hidden control is shown first so that a fade-in can be seen.
        if (!this.visible) {
            this.visible = true
        }
        if (alphaTween == null) {
            val interpolator = AnimationInterpolators.create()
            val tween = PropertyTweens.alphaProperty(this)
            alphaTween = tween
            // If alphaProperty returns null, no fade runs and alpha is left unchanged.
            if (tween != null) {
                tween.addListener(alphaAnimatorListener)
                tween.setInterpolator(interpolator)
                tween.duration = animationDuration
            }
        }
        val tween = alphaTween
        if (tween != null) {
            tween.setFloatValue(value)
            tween.start()
        }
    }

    private val alphaAnimatorListener: AnimationListener = object : AnimationListener {
        // A cancel sets this so that the next end event is ignored once; only an end without a
        // cancel before it can hide the control.
        private var cancelled = false

        override fun onAnimationCancel(animation: AnimationEvent) {
            cancelled = true
        }

        override fun onAnimationEnd(animation: AnimationEvent) {
            if (cancelled) {
                cancelled = false
                return
            }
            // A completed fade that ends at 0 hides the control; fades to any other value leave
            // visibility alone.
            if (isEqual(this@Control.alpha, 0f)) {
                this@Control.visible = false
            }
        }
    }

    private fun updateKeyListener() {
        // Off the stage nothing is attached; doStageAdded calls this again once a stage exists.
        val stage = stage ?: return
        val keyListening = isKeyListening
        // Acts only when the wanted state differs from the attached one, so add2 and remove2 are
        // never called twice in a row.
        if (keyListenerAttached == keyListening) return
        keyListenerAttached = keyListening
        val keyListener: EventListener<Any?> = keyListener
        if (keyListening) {
            stage.eventDispatcher.add2(keyListener)
        } else {
            stage.eventDispatcher.remove2(keyListener)
        }
    }

    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        invalidateAll()
    }

    /**
     * Sets both explicit sizes before one updateSize call, so sizeChanged fires at most once,
     * unlike setWidth followed by setHeight.
     */
    override fun setSize(width: Float, height: Float) {
        this.explicitWidth = width
        this.explicitHeight = height
        updateSize(width, height, true)
    }

    override fun wantHitTest(): Boolean {
        return true
    }

    /**
     * Picks the size to keep and returns whether it changed; an explicit size wins, otherwise the
     * request is clamped. Example: with explicitWidth NaN and minWidth 42, a request of 30 gives
     * 42; with explicitWidth 100, the same request still gives 100.
     */
    protected fun updateSize(width: Float, height: Float, invalidate: Boolean): Boolean {
        val w = if (!explicitWidth.isNaN()) explicitWidth else minOf(maxWidth, maxOf(minWidth, width))
        val h = if (!explicitHeight.isNaN()) explicitHeight else minOf(maxHeight, maxOf(minHeight, height))
        // Computed before the fields are assigned, so it compares the old size with the new one.
        val changed = this.actualWidth != w || this.actualHeight != h
        if (this.actualWidth != w) {
            this.actualWidth = w
        }
        if (this.actualHeight != h) {
            this.actualHeight = h
        }
        if (changed) {
            if (invalidate) {
                this.invalidate()
            }
            if (invalidate) {
                invalidateLayout()
            }
            this.sizeChanged.dispatch(this.sizeEvent)
        }
        return changed
    }

    open fun validate() {
        threadController.checkThread()
        // The off-stage return leaves validated false, so the control is still due when it joins a
        // stage.
        if (this.validated) return
        if (isDisposed) return
        if (stage == null) return
        // Set before doValidate, so an invalidate made during layout leaves the control due for
        // another pass.
        this.validated = true
        this.doValidate()
        this.invalidatedAll = false
        this.layoutInvalid = false
    }
}
