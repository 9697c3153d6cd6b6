/*
 * Keeps a precipitation-chance label in step with the moment's weather: it listens to
 * momentModel.onChange and recomputes visibility, title and percentage. It calls screen.invalidate
 * when visibility flips, so the screen lays itself out again. dispose must be called to detach the
 * listener.
 */
package app.screen

import app.bridge.BuildFlags
import app.layout.HorizontalLayout
import app.layout2.ButtonControl
import app.layout2.SkinRegistry
import i18n.Strings
import kotlin.math.roundToInt
import rs.lib.mp.event.EventListener
import tooltip.ChildLayoutContainer
import tooltip.LabelControl
import yo.lib.mp.model.weather.part.Precipitation

class PrecipitationChanceController(screen: Screen) {
    private val screen: Screen
    private val weatherListener: EventListener<rs.lib.mp.event.DeltaEvent>
    private val chanceContainer: LabelControl
    private val titleLabel: ButtonControl
    private val valueLabel: ButtonControl

    init {
        this.screen = screen
        weatherListener = EventListener { updateChance() }

        // The init block needs the screen's stage to already exist, since it reads the skin
        // registry.
        val registry: SkinRegistry = screen.requireStage().getSkinRegistry()
        val u = registry.getUnit()
        val style = registry.requireFontStyles()

        val layout = HorizontalLayout()
        val keyLabelValueRow = ChildLayoutContainer(layout)

        titleLabel = ButtonControl()
        titleLabel.name = "yo-transparent-button"
        titleLabel.setInteractive(false)
        titleLabel.initialize()
        titleLabel.minWidth = 0f
        titleLabel.fontStyle = style.getBodyStyle()
        keyLabelValueRow.addChild(titleLabel)

        valueLabel = ButtonControl()
        valueLabel.name = "yo-transparent-button"
        valueLabel.initialize()
        valueLabel.minWidth = 0f
        valueLabel.minHeight = 0f
        valueLabel.fontStyle = style.getBodyStyle()
        keyLabelValueRow.addChild(valueLabel)

        chanceContainer = LabelControl(keyLabelValueRow)
        chanceContainer.name = "precipitationChance"
        chanceContainer.setInteractive(false)
        chanceContainer.setVisible(false)
        val padding = u * 4f
        chanceContainer.paddingLeft = padding; chanceContainer.paddingRight = padding
        titleLabel.topPadding = padding; titleLabel.bottomPadding = padding; valueLabel.topPadding = padding; valueLabel.bottomPadding = padding

        screen.win.glModel.momentModel.onChange.add(weatherListener)
        // The label starts hidden, so the first update with data flips it to visible and triggers
        // an invalidate.
        chanceContainer.setVisible(false)
        updateChance()
    }

    private fun updateChance() {
        val window = screen.win
        val precipitation: Precipitation = window.glModel.momentModel.weather.sky.precipitation
        // With no precipitation the probability becomes NaN, which hides the label.
        val probability: Float = if (precipitation.have()) {
            precipitation.probability
        } else {
            Float.NaN
        }

        // The label also stays hidden in screensaver and large-top-inset builds, during a pending
        // live transition and outside view mode 0.
        val isVisible: Boolean =
            !probability.isNaN() && !BuildFlags.isScreenSaver && !BuildFlags.isLargeTopInset &&
                !window.isLiveTransitionPending() && screen.getViewMode() == 0
        // Only visibility changes call invalidate here; text-size changes reach the screen through
        // the container's sizeChanged.
        if (chanceContainer.isVisible() != isVisible) {
            chanceContainer.setVisible(isVisible)
            screen.invalidate()
        }

        if (!isVisible) {
            return
        }

        val mode: String? = precipitation.mode
        // Any mode other than rain or snow gets the generic title.
        val title: String? = if (mode == "rain") {
            Strings.get("Rain chance")
        } else if (mode == "snow") {
            Strings.get("Snow chance")
        } else {
            Strings.get("Precipitation chance")
        }

        titleLabel.text = title
        // The fraction is shown as a rounded percent; for example 0.374 gives 37.4, rounded to 37,
        // shown as "37%".
        val s = (probability * 100).roundToInt().toString() + "%"
        valueLabel.text = s
    }

    fun dispose() {
        screen.win.glModel.momentModel.onChange.remove(weatherListener)
    }

    fun getChanceContainer(): LabelControl {
        return chanceContainer
    }

    /**
     * Recomputes on demand, for example after view mode or live state change without a weather
     * event.
     */
    fun refresh() {
        updateChance()
    }
}
