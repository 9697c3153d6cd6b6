package app.screen

import rs.lib.mp.gl.display.Box

/**
 * The screen's head-up display: the layer of controls (weather panel, time bar, side column)
 * drawn over the landscape. Hiding its content hides those controls and keeps the layer itself.
 */
class Hud(val screen: Screen) : Box() {
    private var tutorialComplete = true
    private var contentTop = 0f

    /** Whether the HUD's content is cut at its bounds (the tablet screen's root panel). */
    var isClipEnabled = false

    /** The HUD's layers: mode 0 shows its content, mode 1 hides it. */
    val layers: Hud
        get() = this

    fun setLayerMode(mode: Int) {
        setContentVisible(mode == 0)
    }

    fun isTutorialComplete(): Boolean = tutorialComplete

    fun setTutorialComplete(value: Boolean) {
        if (tutorialComplete == value) return
        tutorialComplete = value
        screen.invalidate()
    }

    /** Top of the free area under the HUD's controls, where front notifications go. */
    fun getContentTop(): Float = contentTop

    fun setContentTop(value: Float) {
        contentTop = value
    }

    /** The layer itself takes no touches: those between its controls reach the landscape. */
    override fun wantHitTest(): Boolean = false

    override fun doContentVisible(visible: Boolean) {
        for (child in getChildren()) {
            child.setVisible(visible)
        }
        screen.invalidate()
    }
}
