/*
 * Holds an abstract horizontal slider, a line with a thumb and an optional text label, that maps
 * pointer input onto a value clamped between minValue and maxValue. A press jumps the value to the
 * pressed point, moves shift it relative to that start, and a release fires onRelease. setValue
 * clamps the value, and only while on stage does it move the thumb, refresh the label and fire
 * onValueChanged. The line and thumb are built on the first stage add, and the motion listener is
 * attached only while the slider is on stage.
 */
package app.landscape.widget

import log.Log2
import app.layout2.Control
import app.menu.FontStyle
import app.menu.TextField
import app.menu.TextFieldFactory
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.pixi.PixiEvent

abstract class Slider : Control() {
    private lateinit var line: ColorRect
    private lateinit var thumb: ColorRect

    private var label: TextField? = null
    private var labelFactory: FontStyle? = null
    /**
     * Press point in local coordinates, against which later moves measure their offset.
     */
    private var dragStartPoint: MutablePoint? = null
    /**
     * Reused for each move event so no point is allocated per move.
     */
    private val tempPoint = MutablePoint()
    private var dragStartValue = 0.0f

    private var minValue = 0.0f
    private var maxValue = 1.0f
    private var value = 0.0f

    private var labelPrefix: String? = null

    private var valueFormatter: ValueFormatter? = null
    @JvmField
    var onValueChanged = Signal<Any?>()
    @JvmField
    var onRelease = Signal<Any?>()

    private var enabled = true
    private var dragState = DRAG_STATE_DONE

    /**
     * Press and release are marked consumed, while moves pass through unconsumed.
     */
    private val motionListener: EventListener<PixiEvent?> = EventListener { event ->
        if (!enabled) return@EventListener
        event as PixiEvent

        if (event.isPress()) {
            event.consumed = true
            beginDrag(event)
        } else if (event.isMove()) {
            onDragMove(event)
        } else if (event.isRelease()) {
            event.consumed = true
            endDrag(event)
        }
    }

    init {
        setSize(200.0f, 20.0f)
        isInteractive = true
    }

    fun getValue(): Float {
        return value
    }

    private fun positionThumb() {
        // With a range of 0..10, a value of 2.5 and a 200-pixel line, the fraction is 0.25 and the
        // thumb sits at line.x + 50.
        val fraction = (value - minValue) / (maxValue - minValue)
        thumb.setX(line.x + line.width * fraction)
        thumb.setY(line.y + line.height / 2.0f - thumb.height / 2.0f)
    }

    private fun beginDrag(event: PixiEvent) {
        dragState = DRAG_STATE_ACTIVE
        val startPoint = MutablePoint(event.x, event.y)
        dragStartPoint = startPoint
        globalToLocal(startPoint, startPoint)

        val dx = startPoint.x - line.x
        val fraction = dx / line.width
        // dragStartValue keeps the unclamped pressed value, and later moves offset from it.
        dragStartValue = minValue + fraction * (maxValue - minValue)

        setValue(dragStartValue)
    }

    private fun endDrag(event: PixiEvent) {
        // A release without a matching press is ignored and fires nothing.
        if (dragState != DRAG_STATE_ACTIVE) return
        dragState = DRAG_STATE_DONE
        onRelease.dispatch(null)
    }

    private fun onDragMove(event: PixiEvent) {
        if (dragState != DRAG_STATE_ACTIVE) return
        dragThumb(event)
    }

    private fun dragThumb(event: PixiEvent) {
        tempPoint.x = event.x
        tempPoint.y = event.y
        globalToLocal(tempPoint, tempPoint)

        val startPoint = dragStartPoint ?: error("Required value was null.")
        val dx = tempPoint.x - startPoint.x
        // The offset is relative to the press, so with a 200-pixel line and a range of 0..10, a
        // 40-pixel move adds 2.
        val fraction = dx / line.width

        setValue(dragStartValue + fraction * (maxValue - minValue))
    }

    fun setLabelFactory(factory: FontStyle?) {
        labelFactory = factory
    }

    fun setLabelPrefix(prefix: String?) {
        labelPrefix = prefix
        refreshLabel()
    }

    private fun setLabelText(text: String?) {
        // No label is shown until a factory is set, and the text field is created once and then
        // reused.
        val factory = labelFactory ?: return
        var labelRef = label
        if (labelRef == null) {
            labelRef = TextFieldFactory.create(factory)
            addChild(labelRef)
            label = labelRef
        }
        labelRef.setText(text ?: "")
        invalidate()
    }

    /**
     * Setting a bound neither re-clamps the current value nor moves the thumb.
     */
    fun setMaxValue(maxValue: Float) {
        this.maxValue = maxValue
    }

    fun setMinValue(minValue: Float) {
        this.minValue = minValue
    }

    fun setValue(value: Float) {
        // A value equal to the stored one returns early, and NaN is logged and ignored.
        if (this.value == value) return
        if (value.isNaN()) {
            Log2.i("RsSlider.setValue(), value is Float.NaN")
            return
        }

        this.value = value

        // The value is clamped, so with a maximum of 1 an input of 1.4 stores 1.
        if (value < minValue) {
            this.value = minValue
        }

        if (value > maxValue) {
            this.value = maxValue
        }

        // Off stage the value is only stored, and no thumb move, label update or signal takes
        // place.
        if (stage == null) return
        positionThumb()
        refreshLabel()
        onValueChanged.dispatch(null)
    }

    fun setValueFormatter(formatter: ValueFormatter?) {
        valueFormatter = formatter
        refreshLabel()
    }

    private fun refreshLabel() {
        val formatted = valueFormatter?.format(value) ?: ""
        val text = (labelPrefix ?: "") + formatted
        // The label is created only while the slider is on stage.
        if (stage == null) return
        setLabelText(text)
    }

    private fun updateThumbColor() {
        // The thumb colour shows whether the slider is enabled.
        thumb.color = if (enabled) 0x5479af else 0x555555
    }

    override fun doLayout() {
        val uiStage = requireStage()
        val px = uiStage.helper.pixelRatio

        // The line sits 8 scaled pixels down and spans the full control width.
        line.setY(8.0f * px)
        line.setWidth(width)
        positionThumb()

        val labelRef = label
        if (labelRef != null) {
            labelRef.setX(0.0f)
            labelRef.setY(line.y + line.height + 2.0f * px)
        }

        val bottom = line.y + line.height
        // The height covers the line plus the label's height, or 16 scaled pixels when no label
        // exists.
        setHeight(bottom + (labelRef?.height ?: 16.0f * px))
    }

    public override fun doStageAdded() {
        super.doStageAdded()

        val uiStage = requireStage()
        val px = uiStage.helper.pixelRatio

        // line and thumb are created on the first stage add, before positionThumb needs them.
        if (!::line.isInitialized) {
            line = ColorRect()
            addChild(line)
            thumb = ColorRect()
            addChild(thumb)
        }
        line.setColor(0xeeeeee)
        // This width is only provisional, because doLayout stretches the line to the control
        // width.
        line.setSize(4.0f, 4.0f * px)

        updateThumbColor()
        thumb.setSize(8.0f * px, 8.0f * px)

        refreshLabel()
        positionThumb()

        onMotion.add2(motionListener)
    }

    public override fun doStageRemoved() {
        // The listener is removed before the base class tears down the stage state.
        onMotion.remove2(motionListener)
        super.doStageRemoved()
    }

    companion object {
        /**
         * dragState starts at DONE, and only a press sets ACTIVE.
         */
        private const val DRAG_STATE_DONE = 1
        private const val DRAG_STATE_ACTIVE = 2
    }

    /**
     * Subclasses supply formatting, and its output follows labelPrefix in the label.
     */
    abstract class ValueFormatter {
        abstract fun format(value: Float): String
    }
}
