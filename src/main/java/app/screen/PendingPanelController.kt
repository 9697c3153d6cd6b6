/*
 * Shows a non-interactive label panel while the moment model has no weather and hides it once
 * weather is present, checking again on each model change from construction until dispose.
 */
package app.screen

import app.layout2.ButtonControl
import i18n.Strings
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import tooltip.LabelControl

/**
 * The "Loading..." panel under the info flow, shown while the screen's location has no weather
 * yet.
 */
class PendingPanelController(private val screen: Screen) {
    private val label = ButtonControl()
    private val panel = LabelControl(label)
    private val momentModel = screen.win.glModel.momentModel
    private val momentListener = EventListener<DeltaEvent> {
        update()
    }

    init {
        panel.name = "pendingPanel"
        label.name = "yo-transparent-button"
        label.setInteractive(false)
        label.text = Strings.get("Loading...")
        momentModel.onChange.add(momentListener)
        update()
    }

    fun isActive(): Boolean = true

    fun getPanel(): LabelControl = panel

    private fun update() {
        val visible = !momentModel.weather.have
        // The screen is invalidated only when the visibility actually flips, so repeated changes
        // with the same weather state cost nothing.
        if (panel.isVisible != visible) {
            panel.setVisible(visible)
            screen.invalidate()
        }
    }

    fun dispose() {
        // The panel itself is not disposed here.
        momentModel.onChange.remove(momentListener)
    }
}
