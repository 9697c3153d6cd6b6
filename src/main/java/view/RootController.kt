package view

import app.gl.GlTicker
import rs.lib.mp.event.Signal

/**
 * Links the main view's controls to the window: it takes the window's frame-loop pauses (one
 * [step] is one pause request on the scene's ticker) and carries what the controls ask for
 * (a landscape's guide, the alarm list).
 */
class RootController(private val ticker: GlTicker) {
    /** Dispatched when the alarm control is tapped. */
    val onAlarmClick = Signal<Any?>()

    private var onOpenLandscapeGuide: ((String, Boolean) -> Unit)? = null

    /** One pause request of the frame loop, matched later by the window's release. */
    fun step() {
        ticker.requestPause()
    }

    fun setOnOpenLandscapeGuide(callback: (landscapeViewId: String, showCards: Boolean) -> Unit) {
        onOpenLandscapeGuide = callback
    }

    /** Asks the window to show the guide of the landscape [landscapeViewId]. */
    fun openLandscapeGuide(landscapeViewId: String, showCards: Boolean) {
        onOpenLandscapeGuide?.invoke(landscapeViewId, showCards)
    }
}
