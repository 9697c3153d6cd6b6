/*
 * Shows the current temperature, formatted from the moment model's weather, next to an expand mark
 * that is visible while the control is expanded. While on stage, the control listens to UI-manager
 * style changes, moment changes and Localizer changes, and it removes all three listeners when
 * taken off stage. Each text update reapplies the UI manager's colour and alpha and invalidates
 * the layout. setExpanded changes the mark's visibility and dispatches changeEvent. doInit must
 * run before updateText or applyStyle, because both use the lateinit txt and expandMark.
 */
package app.landscape.widget

import tooltip.LabelControl
import app.weather.landscape.WeatherStage
import app.units.Localizer
import core.Clock
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import app.menu.FontStyle
import app.menu.TextField
import app.menu.TextFieldFactory
import timer.DelayTimer
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.location.moment.MomentModelDelta
import yo.lib.mp.model.weather.WeatherUtil
import kotlin.math.abs
import kotlin.math.floor

class TemperatureIndicator(private val momentModel: MomentModel) : LabelControl(null) {
    lateinit var fontStyle: FontStyle
    private var expanded = false
    private var wrapper: DisplayObjectContainer? = null
    lateinit var txt: TextField
        private set
    private var useWrapper = false
    private var animating = false
    private lateinit var expandMark: DisplayObject
    private var ticker: DelayTimer? = null
    private val periodMillis = 1500
    @JvmField
    var changeEvent = Signal()

    init {
        name = "TemperatureIndicator"
    }

    private val momentListener = EventListener<DeltaEvent> {
        val delta = (it as DeltaEvent).value as MomentModelDelta
        // The text is reformatted only for full or weather deltas.
        if (delta.all || delta.weather) {
            updateText()
        }
    }

    private val refreshListener = EventListener<Any?> {
        // The refresh is posted through the control's thread controller instead of running inside
        // the listener.
        getThreadController().post {
            updateText()
        }
    }

    private fun updateText() {
        val s = WeatherUtil.formatTemperature(momentModel.weather, false, false)
        txt.setText(s)
        applyStyle()
        // Keeps the mark's visibility in step with the expanded state whenever the text changes.
        expandMark.visible = expanded
        invalidate()
    }


    private val styleListener = EventListener<Event> {
        applyStyle()
    }

    // Pulses the expand mark's alpha with the timer's period
    private val animationListener = EventListener<Event> {
        if (!animating) return@EventListener
        if (!isInitialized) return@EventListener
        val timer = ticker ?: error("Required value was null.")
        // This is a triangle wave over periodMillis. For example, Clock.now() % 1500 = 375 gives
        // |0.25 - 0.5| * 2 = 0.5, a remainder of 0 gives 1, and 750 gives 0.
        val alpha = abs((Clock.now() % periodMillis).toFloat() / periodMillis - 0.5f) * 2f * 1f
        expandMark.alpha = alpha
    }

    private fun applyStyle() {
        val uiManager = requireStage().uiManager
        val color = uiManager.getIntProperty("color")
        val alpha = uiManager.getFloatProperty("alpha")
        txt.setColor(color)
        txt.alpha = alpha
        expandMark.color = color
        // While the mark is pulsing, the style's alpha is not applied, so it cannot override the
        // pulse.
        if (!animating) {
            expandMark.alpha = alpha
        }
    }

    override fun selectSkin(): DisplayObject? {
        return if (useWrapper) wrapper else getDefaultSkin()
    }

    fun isExpanded(): Boolean {
        return expanded
    }

    fun setExpanded(value: Boolean) {
        // Setting the same value causes no invalidation and no event.
        if (expanded == value) return
        expanded = value
        // Before init, expandMark is not yet assigned; updateText applies the visibility later.
        if (isInitialized) {
            expandMark.visible = value
        }
        invalidate()
        changeEvent.dispatch(null)
    }

    override fun doDispose() {
        super.doDispose()
        ticker?.dispose()
        ticker = null
    }

    override fun doInit() {
        val label = TextFieldFactory.create(fontStyle)
        addChild(label)
        this.txt = label
        // Without the ui art an empty mark takes its place.
        val expandMark = WeatherStage.getInstance().uiAtlas?.tryGetDisplayObject("left-expand-triangle") ?: DisplayObjectContainer()
        expandMark.color = 0xffffff
        expandMark.visible = false
        addChild(expandMark)
        this.expandMark = expandMark
    }

    override fun doLayout() {
        if (isDirty) {
            updateActiveSkin()
        }
        // The text is centred and floored to whole pixels; for example, width 100 and text width
        // 31 give floor(34.5) = 34.
        txt.x = floor(width / 2 - txt.width / 2).toFloat()
        txt.y = floor(height / 2 - txt.height / 2).toFloat()
        val pixelRatio = requireStage().uiManager.pixelRatio
        // The mark sits 4 units from the left edge, scaled by the pixel ratio.
        expandMark.x = floor(4 * pixelRatio).toFloat()
        expandMark.y = floor(actualHeight / 2 - DisplayUtil.heightOf(expandMark) / 2).toFloat()
        DisplayUtil.setSizeOf(getActiveSkin(), actualWidth, actualHeight)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        requireStage().uiManager.changedEvent.add(styleListener)
        momentModel.onChange.add(momentListener)
        Localizer.changed.add(refreshListener)
        // Fills the text as soon as the control is on stage, without waiting for the first change
        // event.
        updateText()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        requireStage().uiManager.changedEvent.remove(styleListener)
        momentModel.onChange.remove(momentListener)
        Localizer.changed.remove(refreshListener)
    }

}
