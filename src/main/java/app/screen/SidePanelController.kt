package app.screen

/**
 * Where the screen's side panel (the drawer beside the landscape) goes: its offset from the top in
 * portrait and its width, both set by the screen's layout.
 */
class SidePanelController(private val screen: Screen) {
    private var portraitOffset = 0f
    private var panelWidth = 0

    fun getPortraitOffset(): Float = portraitOffset

    fun setPortraitOffset(value: Float) {
        portraitOffset = value
    }

    fun getPanelWidth(): Int = panelWidth

    fun setPanelWidth(value: Int) {
        panelWidth = value
    }
}
