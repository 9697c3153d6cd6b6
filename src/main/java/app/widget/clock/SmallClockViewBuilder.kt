/*
 * Builds the small clock widget's RemoteViews on each call to buildViews. A fresh ClockWidgetView
 * is filled from the moment model and sized by the configurator, then wrapped in
 * ClockWidgetRemoteViews, which adds the background and the button row. The setters keep state
 * between builds. setWidgetInfos must run before the first build, and setSize and setWide write
 * straight into the shared configurator, so they take effect at the next build.
 */
package app.widget.clock

import actions.ItemIntentFactory
import actions.ItemIntentSource
import android.content.Intent
import android.text.format.DateFormat
import android.widget.RemoteViews
import app.widget.ClockWidgetRemoteViews
import app.widget.ClockWidgetView
import app.widget.util.RemoteViewTint
import clockwidget.ClockSmallViewConfigurator
import clockwidget.RemoteViewHelper
import rs.lib.mp.event.Signal
import system.AppHolder
import yo.app.R
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.weather.WeatherUtil
import yo.widget.WidgetConfig

/**
 * Builds the small clock widget (type 6) for one size: ClockWidgetRemoteViews around a
 * ClockWidgetView that ClockSmallViewConfigurator sizes, with the widget's buttons.
 */
class SmallClockViewBuilder(private val momentModel: MomentModel) : WidgetControllerBase() {
    private val context = AppHolder.get().context
    private val configurator = ClockSmallViewConfigurator(context)
    /**
     * lateinit: buildViews reads it for theme and colours, so a build before setWidgetInfos
     * throws.
     */
    private lateinit var widgetInfos: WidgetConfig
    private var interactive = false
    private var itemIntentFactory: ItemIntentFactory? = null
    private var itemIntentSource: ItemIntentSource? = null

    /** Fires when the views should be built again. */
    @JvmField
    val updateSignal = Signal()

    /** The builders of the configuration and refresh buttons' intents. */
    class Intents {
        var configurationIntent: PendingIntentBuilder? = null
        var refreshIntent: PendingIntentBuilder? = null
    }

    val intents = Intents()

    fun setWidgetInfos(config: WidgetConfig) {
        widgetInfos = config
    }

    fun setItemIntentFactory(factory: ItemIntentFactory) {
        itemIntentFactory = factory
    }

    fun setItemIntentSource(source: ItemIntentSource) {
        itemIntentSource = source
    }

    fun setInteractive(value: Boolean) {
        interactive = value
    }

    /** A started widget (not the preview) draws the large variant when its height allows. */
    fun setWide(value: Boolean) {
        configurator.controlsShown = value
    }

    /** The size in px; [portrait] when the widget is taller than wide. */
    fun setSize(width: Int, height: Int, portrait: Boolean) {
        configurator.width = width
        configurator.height = height
        configurator.large = portrait
    }

    override fun buildViews(): RemoteViews {
        val location = momentModel.location
        // Without a resolved id, info stays null. The name is then empty and no location or clock
        // tap is set, even when interactive.
        val info = location.resolvedId?.let { LocationInfoCollection.get(it) }
        val deviceTheme = widgetInfos.theme == WidgetConfig.ThemeType.THEME_DEVICE
        val clock = ClockWidgetView()
        // The AM/PM marker is shown only when the device uses 12-hour time.
        clock.isAmPmShown = !DateFormat.is24HourFormat(context)
        configurator.configure(clock)
        clock.timeZoneId = RemoteViewHelper.timeZoneId(momentModel.moment.timeZone)
        clock.locationName = info?.formatTitle() ?: ""
        clock.temperatureText = WeatherUtil.formatTemperature(momentModel.weather, false, false)
        // Under the device theme textColor stays null, so the layout's own colours are kept.
        if (!deviceTheme) clock.textColor = widgetInfos.textColor
        if (interactive && info != null) {
            clock.locationIntent = itemIntentSource?.createIntent(0, true, info, 0L)
        }

        val widget = ClockWidgetRemoteViews()
        widget.setTransparentBackground(deviceTheme)
        widget.backgroundResId = R.drawable.widget_rect_background
        widget.backgroundColor = widgetInfos.backgroundColor
        widget.backgroundAlpha = widgetInfos.backgroundAlpha
        widget.setClockView(clock)
        val views = widget.remoteViews
        // The button row is hidden when the widget is not interactive, but the button intents
        // below are still set whenever their builders exist.
        RemoteViewTint.setVisible(views, R.id.buttons_container, interactive)
        // The builders are called again on every build, so each build gets new PendingIntents.
        intents.configurationIntent?.let { views.setOnClickPendingIntent(R.id.btn_configuration, it.build()) }
        intents.refreshIntent?.let { views.setOnClickPendingIntent(R.id.btn_refresh, it.build()) }
        if (interactive && info != null) {
            itemIntentFactory?.createItemIntent(0, true, info, 0L)?.let { views.setOnClickPendingIntent(R.id.clock_container, it) }
        }
        return views
    }

    /**
     * Taps arrive through the PendingIntents set in buildViews, so no Intent is claimed here.
     * false tells the caller this builder did not handle it.
     */
    override fun handleIntent(intent: Intent): Boolean = false

    override fun dispose() {
        // Clearing the signal drops its listeners, so a released builder can no longer ask for a
        // rebuild.
        updateSignal.clear()
    }
}
