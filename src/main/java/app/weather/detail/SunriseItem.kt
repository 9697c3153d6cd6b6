/*
 * Shows a sunrise icon next to the day's sunrise time in the default time format. The row is
 * recolored from the inspector's text color and alpha on update and on refresh.
 */
package app.weather.detail

import app.layout.HorizontalLayout
import i18n.Strings
import app.time.DateTimeFormats
import app.weather.landscape.WeatherStage
import rs.lib.mp.pixi.DisplayObject
import tooltip.TooltipLayout

/**
 * Row with the sunrise icon and the local sunrise time.
 */
class SunriseItem : WeatherItem() {
    /**
     * The scale comes from the inspector's stage, which must be a WeatherStage, while the icon
     * comes from the WeatherStage singleton's atlas. Spacing is 4 × dpiScale.
     */
    private val row: TooltipLayout by lazy {
        val stage = inspector.requireStage() as WeatherStage
        val scale = stage.helper.dpiScale
        val label = inspector.createTextField("[sunrise]")
        val bitmap = WeatherStage.getInstance().uiAtlas.createBitmap("sunrise")
        TooltipLayout(bitmap, label).also { layout ->
            layout.setSpacing(4 * scale)
            (layout.getLayout() as HorizontalLayout).setVerticalAlign(2)
        }
    }

    override val view: DisplayObject get() = row

    override fun onAttach() {
        // nothing
    }

    override fun onDetach() {
        // no-op
    }

    override fun update() {
        val info = inspector.momentModel.day.sunRiseSetTime
        // A sunrise time of 0 means there is no sunrise, shown as the lowercased Absent string.
        val localTimeText = if (info.sunriseTime != 0L) {
            DateTimeFormats.getDefault().formatTime(info.sunriseTime, false, true)
        } else {
            Strings.get("Absent").lowercase()
        }
        // A null formatted time clears the label.
        row.text.setText(localTimeText ?: "")
        applyColors()
    }

    override fun refresh() {
        applyColors()
    }

    private fun applyColors() {
        row.setColorLight(inspector.getTextColor())
        row.setAlpha(inspector.getTextAlpha())
    }
}
