package app.landscape.widget

import app.layout2.ButtonControl
import app.layout2.Control

/**
 * Holds a button in a layout: the layout sees the button's own size, so that scaling or turning
 * the button (as the alarm prompt's animators do) does not move its neighbours.
 */
class ButtonView(val button: ButtonControl) : Control() {
    init {
        addChild(button)
    }

    override fun doLayout() {
        button.validate()
        updateSize(button.getWidth(), button.getHeight(), false)
    }
}
