/*
 * Lays out a row of two labels, the location name and the formatted local time of the moment, and
 * keeps them current while on stage. Being added to the stage sets the name's font, subscribes to
 * moment changes and fills the texts. Removal from the stage unsubscribes, and dispose drops the
 * press listener and every onTap listener. Presses on the name label are passed on as onTap.
 */
package app.screen

import app.layout2.ButtonControl
import app.layout2.Control
import app.model.AppWindow
import app.time.TimeFormatter
import kotlin.math.floor
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal

/**
 * The status line of the screen in landscape (or in view mode 2): the location's name and the
 * moment's local time. A tap on it is told through [onTap].
 */
class AppStatusPanel(private val win: AppWindow) : Control() {
    val onTap = Signal()
    private val nameLabel = ButtonControl()
    private val timeLabel = TimeLabel()
    private var sidePadding = 0f
    private var anchorY = 0f
    private val formatter = TimeFormatter(true)
    private val momentModel = win.glModel.momentModel

    private val momentListener = EventListener<Event> {
        updateTexts()
    }

    private val pressListener = EventListener<Any?> {
        onTap.dispatch(null)
    }

    init {
        name = "statusPanel"
        nameLabel.name = "yo-transparent-button"
        nameLabel.pressed.add(pressListener)
        addChild(nameLabel)
        addChild(timeLabel)
    }

    fun getTimeLabel(): TimeLabel = timeLabel

    fun setSidePadding(value: Float) {
        sidePadding = value
        invalidate()
    }

    fun getAnchorY(): Float = anchorY

    fun setAnchorY(value: Float) {
        anchorY = value
    }

    private fun updateTexts() {
        // An unknown location shows an empty name.
        nameLabel.text = momentModel.location.getInfo()?.getName() ?: ""
        timeLabel.text = formatter.format(momentModel.moment.getLocalTime())
        invalidate()
    }

    /**
     * Both labels are validated first so their sizes are known. Each is centred vertically and
     * floored to whole pixels, with sidePadding before, between and after them. Example: padding 8
     * and a name width of 100 put the time at x 116.
     */
    override fun doLayout() {
        nameLabel.validate()
        timeLabel.validate()
        nameLabel.x = sidePadding
        nameLabel.y = floor((height - nameLabel.height) / 2)
        timeLabel.x = sidePadding + nameLabel.width + sidePadding
        timeLabel.y = floor((height - timeLabel.height) / 2)
        // Only without an explicit width does the panel take its width from its content; the
        // height is kept.
        if (explicitWidth.isNaN()) {
            updateSize(timeLabel.x + timeLabel.width + sidePadding, height, false)
        }
    }

    override fun doStageAdded() {
        nameLabel.fontStyle = requireStage().uiManager.getRequiredController().mediumFontStyle
        super.doStageAdded()
        momentModel.moment.onChange.add(momentListener)
        updateTexts()
    }

    override fun doStageRemoved() {
        momentModel.moment.onChange.remove(momentListener)
        super.doStageRemoved()
    }

    override fun doDispose() {
        nameLabel.pressed.remove(pressListener)
        onTap.clear()
        super.doDispose()
    }

    /** The time part of the status line; its font follows the skin's title style. */
    class TimeLabel : ButtonControl() {
        init {
            name = "yo-transparent-button"
            setInteractive(false)
        }
    }
}
