/*
 * Draws a thin bar along a panel's bottom edge, with its height scaled by the stage metrics.
 */
package timepanel

import app.landscape.control.TransparentControl
import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.DisplayObjectContainer

class TimeBar(private val panel: TransparentControl) : DisplayObjectContainer() {
    private lateinit var timeTop: ColorRect
    private var timeHeight = 0

    /**
     * Needs doAdded to have run first, because timeTop is created there; the bar's bottom lines up
     * with the panel's bottom.
     */
    fun layout() {
        timeTop.x = 0f
        timeTop.setWidth(panel.getWidth())
        timeTop.y = (panel.getHeight() - timeHeight).toFloat()
    }

    override fun doAdded() {
        super.doAdded()

        val stage = requireStage()
        // Twice the scale, truncated, so a scale of 1.5 gives 3.
        timeHeight = (2 * stage.getMetrics().getScale()).toInt()
        timeTop = ColorRect()
        timeTop.setHeight(timeHeight.toFloat())
        addChild(timeTop)
    }
}
