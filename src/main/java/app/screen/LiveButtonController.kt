package app.screen

import app.layout2.ButtonControl
import app.layout2.Control
import i18n.Strings
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import tooltip.LabelControl

/**
 * The "Live" button of the side column: shown while the screen's moment is not live, it brings
 * the moment back to now. It slides between a shown X and a hidden X past the screen edge.
 */
class LiveButtonController(private val screen: Screen) {
    private val button = ButtonControl()
    private val container = LabelControl(button)
    private var shownX = 0
    private var hiddenX = 0
    private var shown = false
    private val moment = screen.win.glModel.momentModel.moment

    private val momentListener = EventListener<Event> {
        update()
    }

    private val pressListener = EventListener<Any?> {
        if (!moment.isLive()) {
            moment.setLive()
            moment.apply()
        }
    }

    init {
        container.name = "liveButton"
        button.text = Strings.get("Live")
        button.pressed.add(pressListener)
        moment.onChange.add(momentListener)
        update()
    }

    fun getContainer(): Control = container

    fun getButton(): ButtonControl = button

    fun isShown(): Boolean = shown

    fun setShownX(value: Int) {
        shownX = value
    }

    fun setHiddenX(value: Int) {
        hiddenX = value
    }

    fun updatePosition() {
        container.x = (if (shown) shownX else hiddenX).toFloat()
    }

    fun update() {
        shown = !moment.isLive() && screen.getViewMode() == 0
        updatePosition()
        screen.invalidate()
    }

    fun dispose() {
        moment.onChange.remove(momentListener)
        button.pressed.remove(pressListener)
    }
}
