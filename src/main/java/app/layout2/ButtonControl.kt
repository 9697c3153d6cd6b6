/*
 * A pressable control that draws a skin behind an optional icon and text label and places them by
 * padding and alignment. Setters record what changed in dirty flags and call invalidate, and
 * doLayout then swaps the skin, rebuilds the icon view, sizes itself to its content and positions
 * the children. Pointer events reach motionListener, which moves state between 1 (up) and 2
 * (down); a release over the control runs onClick and then dispatches pressed. Icon and text
 * colors come from the stage's uiManager properties named by colorKey and alphaKey, and are
 * reapplied on its changedEvent while either key is set. Changes in the model and in the world
 * transform switch the skin's dense look.
 */
package app.layout2

import kotlin.math.PI
import kotlin.math.floor
import i18n.Strings
import math.IntMath
import app.menu.FontStyle
import app.menu.TextField
import app.menu.TextFieldFactory
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.KeyEvent2
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.TextureBitmap

open class ButtonControl : Control() {

    companion object {

    }

    /**
     * Setting the same instance does nothing; a new skin marks skinDirty so the next doLayout puts
     * it in place.
     */
    var upSkin: DisplayObject? = null
    set(value) {
        if (field === value) return
        field = value
        skinDirty = true
        invalidate()
    }
    /**
     * skinDirty and iconDirty are set by setters and setState, and cleared by updateSkinView and
     * updateIcon during doLayout.
     */
    private var skinDirty = false
    private var iconDirty = false
    /**
     * The skin that is currently a child; updateSkinView compares it by identity so an unchanged
     * skin is not removed and added again.
     */
    private var displayedSkin: DisplayObject? = null
    private var hoverSkin: DisplayObject? = null
    /**
     * No identity check here; while isKeyListening is true this skin is shown in place of upSkin.
     */
    var disabledSkin: DisplayObject? = null
    set(value) {
        field = value
        skinDirty = true
        invalidate()
    }

    val pressed = Signal()
    val stateChanged = Signal()

    lateinit var fontStyle: FontStyle

    private var _textField: TextField? = null

    /**
     * Replacing the field removes the old child, copies the current text into the new one and adds
     * it; invalidateAll makes doLayout also rerun updateSkinView.
     */
    var textField: TextField?
    get() = _textField
    set(value) {
        if (_textField != null) {
            removeChild(_textField!!)
        }
        _textField = value
        if (text != null && value != null) {
            value!!.setText(text!!)
        }
        if (_textField != null) {
            addChild(_textField!!)
        }
        invalidateAll()
    }


    /**
     * The bitmap itself becomes iconView in updateIcon and is added to iconContainer.
     */
    var icon: TextureBitmap? = null
    set(icon) {
        field = icon
        iconDirty = true
        invalidate()
    }

    private var iconView: TextureBitmap? = null

    private var iconContainer: DisplayObjectContainer? = null

    var iconGap = 0f
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    var leftPadding = 0f
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    var topPadding = 0f
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    var rightPadding = 0f
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    var bottomPadding = 0f
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    /**
     * Only a change between null and non-null moves listenerCount: null to "a" adds 1, "a" to "b"
     * changes nothing, "b" to null subtracts 1.
     */
    var alphaKey: String? = null
        set(value) {
            if (field == value) return
            val old = field
            field = value
            if ((old == null) != (value == null)) updateStageListener(value)
        }

    var colorKey: String? = null
        set(value) {
            if (field == value) return
            val old = field
            field = value
            if ((old == null) != (value == null)) updateStageListener(value)
        }


    /**
     * Number of non-null keys among alphaKey and colorKey; tickListener stays subscribed while it
     * is above zero and the control is on a stage.
     */
    private var listenerCount = 0

    /**
     * The old model's onChange is unsubscribed before the new one is subscribed; setting null only
     * unsubscribes.
     */
    var model: SelectionState? = null
        set(value) {
            var old = field
            if (old === value) return
            old?.onChange?.remove2(alphaListener)

            field = value
            if (value == null) return

            value!!.onChange.add2(alphaListener)
            updateAlpha()
        }

    /**
     * Events are handled only while enabled, and only press and release are consumed. The last
     * assignment decides propagation for every event, after the handlers have run.
     */
    private val motionListener = EventListener<PixiEvent> { x ->
        x as PixiEvent
        if (enabled) {
            if (x.isPress()) {
                x.consumed = true
                onMotionDown(x)
            } else if (x.isMove()) {
                onMotionOut()
            } else if (x.isRelease()) {
                x.consumed = true
                onMotionUp(x)
            }
        }
        x.propagationStopped = motionPassThrough
    }


    /**
     * Stop the motion callbacks from bubbling
     */
    var motionPassThrough = false
    /**
     * Press state: 1 up, 2 down
     */
    var state: Int = 1
        /**
         * Changed only through setState, which also notifies stateChanged.
         */
        private set

    /**
     * Reapplies icon and text colors whenever the uiManager reports changed properties.
     */
    private val tickListener = EventListener<Event> { _ ->
        applyColors()
    }
    private val alphaListener = EventListener<Any?> { _ ->
        updateAlpha()

    }

    /**
     * 0 left, 1 center, 2 icon right of the label
     */
    var labelAlign = 1
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    /**
     * Color with 0xffffff format
     */
    var labelColor = -1
    set(value) {
        if (field == value) return
        field = value
        applyIconColor()
    }
    /**
     * NaN means no explicit alpha, so applyIconColor falls back to the alphaKey property.
     */
    private var labelAlpha = Float.NaN

    private var rotateOnPress = false

    /**
     * Turning this off stops interactivity, and motionListener ignores events meanwhile.
     */
    var enabled = true
        set(value) {
            if (field == value) return
            field = value
            setInteractive(value)
            invalidate()
        }

    /** Told on each click, as [pressed]. */
    val clickEvent: Signal<Any?>
        get() = pressed

    /** The colour scheme the button was made for (the screen's). */
    var theme: Any? = null

    protected open fun onClick() {

    }

    init {
        setInteractive(true);
    }


    /**
     * Only dimensions with a NaN explicit size are measured. Width is icon + iconGap + text + side
     * paddings, e.g. 24 + 8 + 60 + 10 + 10 = 112. Height is the larger of icon and text plus top
     * and bottom padding, e.g. max(24, 18) + 6 + 6 = 36. Returns false without resizing when both
     * sizes are explicit.
     */
    private fun resizeToContent(): Boolean {
        val autoWidth = explicitWidth.isNaN()
        val autoHeight = explicitHeight.isNaN()
        if (!autoWidth && !autoHeight) {
            return false
        }
        var w = 0f
        var h = 0f
        var iconView = this.iconView
        if (iconView != null) {
            if (autoWidth) {
                w += iconView.width + iconGap
            }
            if (autoHeight) {
                h = iconView.height
            }
        }
        var textField = this.textField
        if (textField != null) {
            if (autoWidth) {
                w += textField.width
            }
            if (autoHeight) {
                h = IntMath.max(h, textField.height)
            }
        }
        w += leftPadding + rightPadding
        h += topPadding + bottomPadding
        return updateSize(w, h, false)
    }

    /**
     * Returns to up without a click.
     */
    private fun cancelPress() {
        if (state == 2) {
            setState(1);
        }
    }


    private fun onMotionDown(x: PixiEvent) {
        setState(2);
        x.propagationStopped = true
    }

    /**
     * A release with no press before it is swallowed. State returns to up before the hit test, and
     * a click happens only while still over the control, with onClick running before the pressed
     * listeners.
     */
    private fun onMotionUp(x: PixiEvent) {
        if (state != 2) {
            x.propagationStopped = true
            return
        }

        setState(1)
        // action 3 ends the press without a click
        if (x.action == 3) return
        if (isHit()) {
            onClick()
            pressed.dispatch(null)
        }
    }

    /**
     * Re-evaluates the pressed look, so the skin looks pressed only while the pointer still hits
     * the control.
     */
    private fun onMotionOut() {
        applyPressed()
    }

    /**
     * Needs a model and a ControlSkin upSkin with nonzero normalAlpha. The skin is dense when
     * limitY is not -1 and element 5 of the world transform plus height exceeds it: limitY 400,
     * 380 + 40 = 420 gives dense.
     */
    private fun updateAlpha() {
        val model = model ?: return
        val skin = upSkin
        if (skin !is ControlSkin) return
        if (skin.normalAlpha == 0f) return
        val showState = model.limitY.let { it != -1 && _worldTransform[5] + height > it }
        skin.setDense(showState)

    }

    private fun applyPressed() {
        val skin = displayedSkin
        if (skin is Pressable) {
            skin.setPressed(state == 2 && isHit())
        }
    }

    private fun applyColors() {
        applyIconColor()
        applyTextColor()
    }

    /**
     * The container is created once, on the first icon, and is kept even after the icon is
     * cleared.
     */
    private fun updateIcon() {
        iconDirty = false
        var icon = this.icon
        var iconView = this.iconView
        if (iconView != null) {
            checkNotNull(iconContainer).removeChild(iconView)
        }
        this.iconView = icon
        if (icon != null) {
            var iconContainer = this.iconContainer
            if (iconContainer == null) {
                iconContainer = DisplayObjectContainer()
                addChild(iconContainer)
                this.iconContainer = iconContainer
            }
            iconContainer.addChild(icon)
            applyIconColor()
        }
    }

    /**
     * labelColor and labelAlpha win over the key properties, and key listening forces opaque
     * white. A color of -1 or a NaN alpha leaves the current value. Example: labelColor -1 and a
     * colorKey property of 0x336699 tint the icon 0x336699. Nothing happens while off stage.
     */
    private fun applyIconColor() {
        if (iconView == null) return
        val p = stage?.uiManager ?: return


        var color = labelColor
        var alpha = labelAlpha

        val colorKey = this.colorKey
        if (colorKey != null) {
            var colorProp = p.getIntProperty(colorKey)
            if (color == -1 && colorProp != -1) {
                color = colorProp
            }
        }

        val alphaKey = this.alphaKey
        if (alphaKey != null) {
            var a = p.getFloatProperty(alphaKey)
            if (alpha.isNaN() && !a.isNaN()) {
                alpha = a
            }
        }

        if (isKeyListening) {
            color = 0xffffff;
            alpha = 1f;
        }

        if (color != -1) {
            checkNotNull(iconContainer).setColorLight(color)
        }
        if (!alpha.isNaN()) {
            checkNotNull(iconView).setAlpha(alpha)
        }
    }

    /**
     * Unlike the icon, the text has no explicit color and takes the properties directly, with the
     * same key-listening override.
     */
    private fun applyTextColor() {
        val textField = this.textField ?: return
        val p = stage?.uiManager ?: return


        var textColor = p.getIntProperty(colorKey)
        var textAlpha = p.getFloatProperty(alphaKey)
        if (isKeyListening) {
            textColor = 0xffffff;
            textAlpha = 1f;
        }
        if (textColor != -1) {
            textField.setMultColor(textColor)
        }
        if (!textAlpha.isNaN()) {
            textField.setAlpha(textAlpha)
        }
    }

    /**
     * The count changes even off stage so doStageAdded can subscribe later; the first key (count
     * 1) subscribes and reaching 0 unsubscribes.
     */
    private fun updateStageListener(key: String?) {
        listenerCount += if (key != null) 1 else -1
        val p = stage?.uiManager ?: return
        if (listenerCount == 1 && key != null) {
            p.changedEvent.add2(tickListener)
        } else if (listenerCount == 0) {
            p.changedEvent.remove2(tickListener)
        }
    }

    /**
     * hoverSkin is chosen only while pressed with rotateOnPress off, and upSkin otherwise;
     * disabledSkin overrides both during key listening. Index 0 keeps the skin behind the icon and
     * text.
     */
    private fun updateSkinView() {
        skinDirty = false
        var skin = hoverSkin
        if (state != 2 || rotateOnPress || skin == null) {
            skin = upSkin
        }
        if (isKeyListening) {
            var d = disabledSkin
            if (d != null) {
                skin = d
            }
        }
        val displayedSkin = this.displayedSkin
        if (displayedSkin === skin) return
        if (displayedSkin != null) removeChild(displayedSkin)
        this.displayedSkin = skin
        if (skin != null) addChildAt(skin, 0)
    }

    /**
     * Same state is a no-op; otherwise the pressed look and listeners update at once, and the
     * layout follows on invalidate.
     */
    private fun setState(state: Int) {

        if (this.state == state) return

        this.state = state
        skinDirty = true
        applyPressed()
        stateChanged.dispatch(null)
        invalidate()
    }

    /**
     * fontStyle must be set before the first call, or the lateinit access throws
     * UninitializedPropertyAccessException.
     */
    fun ensureTextField(): TextField {
        var textField = _textField
        if (textField == null) {
            textField = TextFieldFactory.create(fontStyle)
            addChild(textField)
            _textField = textField
            textField!!.setText(text ?: "")
            applyTextColor()
            invalidate()
        }
        return textField!!
    }

    /**
     * On tappable controls in a right-to-left locale the sides swap: this sets leftPadding there
     * and rightPadding otherwise, and the mirrored variant does the opposite.
     */
    fun setHorizontalPadding(value: Float) {
        if (tappable && Strings.isRtl) {
            leftPadding = value
        } else {
            rightPadding = value
        }
    }

    fun setHorizontalPaddingMirrored(value: Float) {
        if (tappable && Strings.isRtl) {
            rightPadding = value
        } else {
            leftPadding = value
        }
    }

    /**
     * Both sides get the value whatever the text direction.
     */
    fun setAllPadding(value: Float) {
        setHorizontalPaddingMirrored(value);
        setHorizontalPadding(value);
        this.topPadding = value;
        this.bottomPadding = value;
    }

    /**
     * The size is settled before any positions, because the positions read width and height.
     */
    override fun doLayout() {
        if (invalidatedAll || skinDirty) {
            updateSkinView();
        }
        if (iconDirty) {
            updateIcon()
        }
        resizeToContent()

        var iconView2 = iconView
        val skin = displayedSkin
        val textField = textField
        if (skin != null) {
            DisplayUtil.setSizeOf(skin, actualWidth, actualHeight);
            if (skin is ControlSkin) {
                skin.apply();
            }
            // Moving both position and pivot to the center turns the skin half a turn about its
            // middle; otherwise every transform is reset.
            if (rotateOnPress && state == 2) {
                skin.x = floor(width / 2.0).toFloat();
                skin.y = floor(height / 2.0).toFloat();
                skin.pivotX = floor(width / 2.0).toFloat();
                skin.pivotY = floor(height / 2.0).toFloat();
                skin.rotation = PI.toFloat();
            } else {
                skin.x = 0f;
                skin.y = 0f;
                skin.pivotX = 0f;
                skin.pivotY = 0f;
                skin.rotation = 0f;
            }
        }

        // With labelAlign 0 in a right-to-left locale, the icon sits at the right edge and the
        // text to its left.
        var leftButton = tappable && Strings.isRtl
        var iconX = 0f
        if (iconView2 != null) {
            if (labelAlign == 0) {
                iconX = leftPadding
                if (leftButton) {
                    iconX = width - iconView2.width - rightPadding
                }
            } else if (labelAlign == 1) {
                // Width 112 with a 24-wide icon gives 44.
                iconX = width / 2 - iconView2.width / 2
            }
            if (labelAlign == 2) {
                // labelAlign 2 needs a text field; checkNotNull throws without one.
                iconX = leftPadding + checkNotNull(textField).width + iconGap
            }
            var iconY = height / 2 - iconView2.height / 2
            iconView2.x = floor(iconX)
            iconView2.y = floor(iconY)
        }
        if (textField != null) {
            // when centered next to an icon, the text keeps the icon's x
            var textX = iconX
            if (iconView2 != null) {
                if (labelAlign == 0) {
                    textX = iconView2.x + iconView2.width + iconGap
                    if (leftButton) {
                        textX = iconView2.x - iconGap - textField.width
                    }
                } else if (labelAlign == 2) {
                    textX = leftPadding
                }
            } else {
                textX = leftPadding
                if (labelAlign == 1) {
                    textX = width / 2 - textField.width / 2
                }
                if (labelAlign == 2) {
                    textX = width - textField!!.width
                }
            }

            // The text is centered in the space left inside the vertical padding: 6 + (36 - 18 - 6
            // - 6) / 2 = 9.
            var textY = topPadding + (actualHeight - textField.height - topPadding - bottomPadding) / 2;

            // Floored so the text lands on whole pixels.
            textField.x = floor(textX)
            textField.y = floor(textY)
        }
    }

    /**
     * With state back at 1, a release after a drag ends in onMotionUp without a click.
     */
    override fun dragged() {
        super.dragged()
        cancelPress()
    }

    /**
     * Reapplying the colors lets the white override follow key listening on and off.
     */
    override var isKeyListening: Boolean
        get() = super.isKeyListening
        set(value) {
            super.isKeyListening = value
            applyColors()
        }

    /**
     * A select key dispatches pressed directly and does not run onClick.
     */
    override fun onSelectKey(e: KeyEvent2) {
        super.onSelectKey(e)
        e.consumed = true;
        pressed.dispatch(null);
    }

    /**
     * Subscribes if keys were set while off stage, and creates the text field now, since the text
     * setter only creates it on stage.
     */
    override fun doStageAdded() {
        val p = checkNotNull(stage).uiManager
        if (listenerCount != 0) {
            p.changedEvent.add2(tickListener)
        }
        super.doStageAdded();
        if (text != null) {
            ensureTextField().setText(text!!)
        }
        onMotion.add2(motionListener)
        applyColors()
    }

    /**
     * The stage is read and the listeners are detached before super runs.
     */
    override fun doStageRemoved() {
        val p = checkNotNull(stage).uiManager
        if (listenerCount != 0) {
            p.changedEvent.remove2(tickListener)
        }
        onMotion.remove2(motionListener)
        super.doStageRemoved()
    }

    /**
     * The dense state follows every change of the world transform.
     */
    override fun updateWorldTransform() {
        super.updateWorldTransform();
        updateAlpha();
    }

    /**
     * Compared by identity; null shows as an empty string, and off stage the field is created
     * later in doStageAdded.
     */
    var text: String? = null
    set(value) {
        if (field === value) return
        field = value

        var textField = this.textField
        if (textField == null && stage != null) {
            textField = ensureTextField()
        }
        if (textField != null) {
            textField.setText(value ?: "")
        }
        invalidate()
    }

}
