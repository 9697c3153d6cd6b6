/*
 * Shows today's sunrise and sunset times side by side, each as an icon plus a text label. start
 * builds, only once, a horizontal container of two TooltipLayouts. update formats both times from
 * the host's day model and relayouts the container, and applyColors tints and fades both layouts
 * with the theme's text color. Because the fields are lateinit, start must run before any other
 * method.
 */
package app.weather.details

import app.layout.HorizontalLayout
import app.menu.TextFieldFactory
import app.weather.landscape.WeatherStage
import i18n.Strings
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Stage
import app.time.DateTimeFormats
import tooltip.ChildLayoutContainer
import tooltip.TooltipLayout

class SunriseSunsetPanel : Log2() {
    private var started = false
    private lateinit var container: ChildLayoutContainer
    private lateinit var sunriseLabel: TooltipLayout
    private lateinit var sunsetLabel: TooltipLayout

    private fun applyColors() {
        val bg = getHost().getTextColor()
        val alpha = getHost().getTextAlpha();
        sunriseLabel.setColorLight(bg)
        sunriseLabel.setAlpha(alpha)
        sunsetLabel.setColorLight(bg)
        sunsetLabel.setAlpha(alpha)
    }

    override fun start() {
        if (started) return
        started = true

        // Sizes here scale with the UI dpi: a gap of 10 units between the two groups, 4 units
        // between icon and text, and a fixed label width of 75 units.
        val scale = Stage.getInstance().getUiManager().dpiScale
        val layout = HorizontalLayout()
        layout.setGap(10 * scale)
        container = ChildLayoutContainer(layout)
        val size = 4 * scale

        var label = TextFieldFactory.create(getHost().getFontStyle())
        label.alignment = 0
        label.setWidth(75 * scale)
        var icon = WeatherStage.getInstance().getUiAtlas().createBitmap("sunrise")
        sunriseLabel = TooltipLayout(icon, label)
        container.addChild(sunriseLabel)
        // The cast to HorizontalLayout throws if the TooltipLayout's layout is of another type.
        sunriseLabel.setSpacing(size)
        (sunriseLabel.getLayout() as HorizontalLayout)
                .setVerticalAlign(2)

        label = TextFieldFactory.create(getHost().getFontStyle())
        label.alignment = 0
        label.setWidth(75 * scale)
        icon = WeatherStage.getInstance().getUiAtlas().createBitmap("sunset")
        sunsetLabel = TooltipLayout(icon, label)
        container.addChild(sunsetLabel)
        sunsetLabel.setSpacing(size)
        (sunsetLabel.getLayout() as HorizontalLayout)
                .setVerticalAlign(2)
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
        var sunrise: String
        val sunriseTime = getHost().momentModel.day.sunRiseSetTime.sunriseTime
        // A time of 0L is treated as no sunrise that day and shows the localized "Absent" in
        // lowercase.
        if (sunriseTime != 0L) {
            sunrise = DateTimeFormats.getFormatter().formatTime(
                    sunriseTime,
                    false,
                    true
            )
        } else {
            sunrise = Strings.localize("Absent").lowercase()
        }
        sunriseLabel.setText(sunrise)

        var sunset: String
        val sunsetTime = getHost().momentModel.day.sunRiseSetTime.sunsetTime
        // The same 0L rule applies to sunset.
        if (sunsetTime != 0L) {
            sunset = DateTimeFormats.getFormatter().formatTime(
                    sunsetTime,
                    false,
                    true
            )
        } else {
            sunset = Strings.localize("Absent").lowercase()
        }
        sunsetLabel.setText(sunset)
        // Invalidated after both texts change so the container lays out again.
        container.invalidate()
        applyColors()
    }

}
