/*
 * Shows the moon phase as a localized caption with a percentage, followed by an arrow whose angle
 * depends on whether the moon is growing. start builds a horizontal container that holds the label
 * and the arrow, and it does this only once. getContainer, update and applyColors all read the
 * lateinit fields, so start must run before any of them.
 */
package app.weather.details

import app.landscape.widget.ArrowWidget
import app.layout.HorizontalLayout
import app.menu.TextField
import app.menu.TextFieldFactory
import app.weather.landscape.WeatherStage
import i18n.Strings
import rs.lib.mp.pixi.DisplayObject
import tooltip.ChildLayoutContainer
import kotlin.math.roundToInt

class MoonPhasePanel : Log2() {
    private var started = false
    private lateinit var container: ChildLayoutContainer
    private lateinit var label: TextField
    private lateinit var arrow: ArrowWidget

    private fun applyColors() {
        container.setColorLight(getHost().getTextColor())
        container.setAlpha(getHost().getTextAlpha());
    }

    override fun start() {
        // Prevents a second container from being built when start is called again.
        if (started) return
        started = true

        val layout = HorizontalLayout()
        layout.setVerticalAlign(2)
        container = ChildLayoutContainer(layout)
        container.name = "moonPhase"

        label = TextFieldFactory.create(getHost().getFontStyle())
        label.alignment = 0
        container.addChild(label);

        val arrowTexture = WeatherStage.getInstance().getUiAtlas().createBitmap("arrow1")
        arrowTexture.mode = 2
        arrow = ArrowWidget(arrowTexture)
        container.addChild(arrow)
    }

    override fun stop() {
    }

    override fun getContainer(): DisplayObject {
        return container
    }

    override fun onThemeChanged() {
        applyColors()
    }

    override fun update() {
        var text = Strings.localize("Moon Phase")
        val phase = getHost().momentModel.astro.getSunMoonState().moonPhase
        // Phase is scaled to a rounded percentage; for example, 0.456 becomes 46 and gives a
        // caption ending in 46%.
        text += " " + (100 * phase).roundToInt() + "%"
        label.setText(text)
        // A growing moon points the arrow at -155 degrees, otherwise at -25; after conversion
        // these become about -2.71 and -0.44 radians.
        var angle = if (getHost().momentModel.day.isMoonGrowing) -155f else -25f
        // Degrees to radians
        arrow.setDirection((Math.PI * angle / 180f).toFloat())
        container.invalidate()
        applyColors()
    }

    companion object {
    }
}
