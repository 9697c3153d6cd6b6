/*
 * Shows the moon phase as a translated caption with a percentage, followed by an arrow set to one
 * of two fixed directions depending on whether the moon is growing. Label and arrow sit in a
 * horizontal container with a gap of 2, and all three are built lazily when view or update first
 * touches the group.
 */
package app.weather.detail

import app.landscape.widget.ArrowWidget
import app.layout.HorizontalLayout
import app.weather.landscape.WeatherStage
import i18n.Strings
import rs.lib.mp.pixi.DisplayObject
import tooltip.ChildLayoutContainer
import kotlin.math.roundToInt

class MoonPhaseDetail : WeatherItem() {
    /**
     * Touching group also builds label and arrow, since it adds both as children in that order.
     */
    private val group by lazy { ChildLayoutContainer(HorizontalLayout().apply { setGap(2f) }).apply {
        name = "moonPhase"
        addChild(label)
        addChild(arrow)
    }}

    private val label by lazy { inspector.createTextField("[moonPhase]") }

    private val arrow by lazy {
        val arrowBitmap = WeatherStage.getInstance().uiAtlas.createBitmap("arrow1")
        arrowBitmap.mode = 2
        ArrowWidget(arrowBitmap)
    }

    override fun onAttach() {
        // ignore
    }

    override fun onDetach() {
        // ignore
    }

    override val view: DisplayObject get() = group

    override fun refresh() {
        applyStyle()
    }

    override fun update() {
        val model = inspector.momentModel
        var text = Strings.translate("Moon Phase")
        // The phase fraction becomes a whole percent, e.g. 0.473 gives 47 and the caption reads
        // "Moon Phase 47%".
        val percent = (model.astro.sunMoonState.moonPhase * 100).roundToInt()
        text += " ${percent}%"
        label.setText(text)
        // Growing picks -155 degrees, otherwise -25; e.g. -155 * π / 180 ≈ -2.705.
        var delta = if (inspector.momentModel.day.isMoonGrowing) -155.0 else
            -25.0
        // arrow angle in radians
        arrow.setDirection((Math.PI * delta / 180).toFloat())
        // The new text can change the label width, so the container is marked to lay out its
        // children again.
        group.invalidate()
        applyStyle()
    }

    private fun applyStyle() {
        // Style is set on the whole group rather than on the label alone, unlike the other detail
        // items.
        group.colorLight = inspector.getTextColor()
        group.alpha = inspector.getTextAlpha()
    }
}
