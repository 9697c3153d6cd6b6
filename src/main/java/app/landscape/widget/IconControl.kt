/*
 * Shows an icon bitmap centred over a circle bitmap and colours both from the stage helper's theme
 * properties. Both bitmaps are lateinit and must be assigned before doInit runs. The control takes
 * the circle's size with its pivot at the circle's centre, so setRotation turns it about that
 * centre. While on stage it listens to the helper's changedEvent and recolours on each change.
 */
package app.landscape.widget

import app.layout2.Control
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.TextureBitmap

class IconControl : Control() {
    lateinit var circle: TextureBitmap
    lateinit var icon: TextureBitmap

    private val themeListener: EventListener<Event> = EventListener { event ->
        applyThemeColors()
    }

    /**
     * Needs the control to be on stage, because requireStage supplies the helper that holds the
     * colours.
     */
    private fun applyThemeColors() {
        val uiStage = requireStage()
        val uiManager = uiStage.helper
        val circleColor = uiManager.getIntProperty("backgroundColor")
        val circleAlpha = uiManager.getFloatProperty("backgroundAlpha")
        circle.color = circleColor
        circle.alpha = circleAlpha
        val iconColor = uiManager.getIntProperty("color")
        val iconAlpha = uiManager.getFloatProperty("alpha")
        icon.color = iconColor
        icon.alpha = iconAlpha
    }

    override fun doInit() {
        circle.mode = 2
        addChild(circle)
        setSize(circle.width, circle.height)
        setPivotX(circle.width / 2.0f)
        setPivotY(circle.height / 2.0f)

        icon.mode = 2
        addChild(icon)
        // The icon is centred inside the circle, so a 48-pixel circle and a 24-pixel icon put the
        // icon at 24 − 12 = 12.
        icon.setX(circle.width / 2.0f - icon.width / 2.0f)
        icon.setY(circle.height / 2.0f - icon.height / 2.0f)
    }

    /**
     * The colours are applied at once as well, since no change event may arrive after attaching.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        val stage = requireStage()
        stage.helper.changedEvent.add2(themeListener)
        applyThemeColors()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        val stage = requireStage()
        // Unsubscribing here keeps the helper from holding this control after it leaves the stage.
        stage.helper.changedEvent.remove2(themeListener)
    }
}
