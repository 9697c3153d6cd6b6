package app.screen

import app.layout2.ButtonControl
import app.time.TimeFormatter
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

/**
 * The label in the screen's side column that tells the time of a moment that is not live (a
 * moment picked on the time bar), hidden while the moment is live or outside view mode 0.
 */
class TimeIndicatorController(private val screen: Screen) {
    private val view = ButtonControl()
    private val formatter = TimeFormatter(true)
    private val momentListener = EventListener<Event> {
        update()
    }
    private val moment = screen.win.glModel.momentModel.moment

    init {
        view.name = "yo-transparent-button"
        view.setInteractive(false)
        moment.onChange.add(momentListener)
        update()
    }

    fun getView(): ButtonControl = view

    fun update() {
        val visible = !moment.isLive() && screen.getViewMode() == 0
        view.setVisible(visible)
        if (visible) {
            view.text = formatter.format(moment.getLocalTime())
        }
        screen.invalidate()
    }

    fun dispose() {
        moment.onChange.remove(momentListener)
    }
}
