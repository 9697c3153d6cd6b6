package app.feature

import app.layout2.ButtonControl
import app.model.GuideController
import app.screen.Screen

/**
 * A tooltip pointing at one of the main screen's buttons ([getTarget]); the tooltip dismissed by the
 * user marks the button's feature ([targetName]) as seen.
 */
abstract class ButtonGuide(controller: GuideController) : TooltipController(controller) {
    /** The feature name that is marked seen. */
    var targetName: String?
        get() = featureName
        set(value) {
            featureName = value
        }

    var text: String?
        get() = tooltipText
        set(value) {
            tooltipText = value
        }

    /** The screen that holds the buttons. */
    protected val buttons: Screen
        get() = layoutView

    override val anchor: ButtonControl
        get() = checkNotNull(getTarget()) { "guide target is missing" }

    fun setLaunchEvent(name: String) {
        analyticsName = name
    }

    abstract fun getTarget(): ButtonControl?
}
