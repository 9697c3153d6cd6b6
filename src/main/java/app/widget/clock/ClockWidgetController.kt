/*
 * Builds the RemoteViews for a clock home-screen widget from a WidgetModel and the WidgetConfig
 * held in widgetInfos. buildViews picks a layout from width, font weight and theme, then fills in
 * clock, date, location, weather, wind, optional alarm and button intents. Layout values come from
 * RemoteViewHelper, which buildViews updates with size, moment and location name before calling
 * build. In simple mode the widget redraws itself instead: attachController creates two
 * TickTimers, start schedules them for the next minute and the next midnight, and each tick fires
 * updateSignal. Setters such as setWidgetSize and setAvailableWidth must run before buildViews
 * reads those fields.
 */
package app.widget.clock

import yo.widget.WidgetModel
import app.time.DateTimeFormats
import time.TimeUtils
import clockwidget.ClockTextSizeCalculator
import clockwidget.NextEventTimeFormatter
import clockwidget.RemoteViewHelper
import clockwidget.TextWidthMeasurer
import style.WidgetStyler
import app.device.DeviceUtils
import app.device.DimensionUtils
import app.device.getActivityPendingIntent
import app.widget.util.RemoteViewTint
import system.AppHolder
import core.Logger
import app.bridge.BuildFlags
import i18n.Strings
import yo.app.R
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.weather.WeatherUtil
import yo.widget.WidgetConfig
import rs.lib.mp.event.Signal
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import android.widget.RemoteViews
import kotlin.math.roundToInt

/**
 * Owns the widget's view building and its optional minute and day timers; widgetInfos is lateinit
 * and must be assigned before buildViews or any text colouring runs.
 */
class ClockWidgetController(private val model: WidgetModel) : WidgetControllerBase() {
    lateinit var widgetInfos: WidgetConfig
    private var configurationIntent: PendingIntentBuilder? = null
    private var refreshIntent: PendingIntentBuilder? = null

    private var interactive = false
    private var widgetSize = 0
    private var availableWidth = 0
    private var isWide = false
    private var clockTimer: TickTimer? = null
    private var dateTimer: TickTimer? = null
    @JvmField
    var updateSignal = Signal()
    private val context = AppHolder.get().context
    private val layoutBuilder = RemoteViewHelper(context)
    private val emptyViews: RemoteViews

    private val simpleMode = false
    /**
     * In debug builds the tag is replaced by toString(), so each controller instance logs
     * separately.
     */
    private var logTag = "ClockBigViewController"
    private val textMeasurer: TextWidthMeasurer
    private val clockLayoutHelper: ClockTextSizeCalculator
    init {
        emptyViews = RemoteViews(context.packageName, R.layout.empty_layout)
        textMeasurer = TextWidthMeasurer(context)
        clockLayoutHelper = ClockTextSizeCalculator(context)
        if (BuildFlags.debug) {
            logTag = toString()
        }
    }

    /**
     * Clears listeners first, then disposes both timers and nulls them, so a disposed timer cannot
     * be started again through this controller.
     */
    override fun dispose() {
        log("dispose")
        updateSignal.clear()
        dateTimer?.dispose()
        dateTimer = null
        clockTimer?.dispose()
        clockTimer = null
    }

    /**
     * Reports every intent as not handled by this controller.
     */
    override fun handleIntent(intent: Intent): Boolean {
        return false
    }

    /**
     * Returns a fresh RemoteViews tree on each call.
     */
    override fun buildViews(): RemoteViews {
        // The helper must get the current size before build(), since its text sizes and placement
        // depend on it.
        layoutBuilder.setSize(availableWidth, widgetSize)
        // With no resolved location there is nothing to show, so the prebuilt empty layout is
        // returned.
        val id = model.location.resolvedId ?: return emptyViews
        val info = LocationInfoCollection.get(id)
        val locationName = info.formatTitle()

        layoutBuilder.setMoment(model.momentModel)

        var locationNameView = R.id.location_name
        var layoutResId = R.layout.clock_widget_layout
        if (widgetInfos.boldFont) {
            layoutResId = R.layout.clock_widget_layout_bold
        }
        // Checked after the bold test, so the device theme wins over bold; the wide branch repeats
        // the same order for the 145 dp layouts.
        if (widgetInfos.theme == WidgetConfig.ThemeType.THEME_DEVICE) {
            layoutResId = R.layout.clock_widget_layout_device_theme
        }
        if (isWide) {
            layoutResId = R.layout.clock_widget_layout_145
            if (widgetInfos.boldFont) {
                layoutResId = R.layout.clock_widget_layout_145_bold
            }
            if (widgetInfos.theme == WidgetConfig.ThemeType.THEME_DEVICE) {
                layoutResId = R.layout.clock_widget_layout_145_device_theme
            }
        }

        var views = RemoteViews(context.packageName, layoutResId)

        // The device theme keeps the layout's own background, so only custom themes get a styled
        // background.
        if (widgetInfos.theme != WidgetConfig.ThemeType.THEME_DEVICE) {
            WidgetStyler.applyBackground(views, R.id.widget_background, widgetInfos, model.backgroundState)
        }

        if (simpleMode) {
            updateDateViews(views)
            updateClockViews(views)
        } else {
            layoutBuilder.setLocationName(locationName)
            val helper = layoutBuilder.build()

            // Clock, AM/PM and date views are given the location's time zone id, so they show the
            // location's time rather than the device's.
            RemoteViewTint.setVisible(views, R.id.ampm, helper.showAMPM)
            views.setString(R.id.ampm, "setTimeZone", helper.timeZoneId)
            applyTextColor(views, R.id.ampm)

            views.setString(R.id.clock, "setTimeZone", helper.timeZoneId)
            applyTextColor(views, R.id.clock)

            val clockParams = helper.textParams.timeParams
            RemoteViewTint.setTextViewTextSizePx(views, R.id.clock, clockParams.textSize)
            views.setViewPadding(R.id.clock, 0, clockParams.paddingTop, 0, clockParams.paddingBottom)

            val ampmParams = helper.textParams.amPmParams
            views.setViewPadding(R.id.ampm, 0, ampmParams.paddingTop, 0, ampmParams.paddingBottom)
            views.setTextViewTextSize(R.id.ampm, android.util.TypedValue.COMPLEX_UNIT_PX, ampmParams.textSize.toFloat())

            views.setCharSequence(R.id.date, "setFormat24Hour", helper.dateFormat)
            views.setCharSequence(R.id.date, "setFormat12Hour", helper.dateFormat)
            views.setString(R.id.date, "setTimeZone", helper.timeZoneId)
            applyTextColor(views, R.id.date)

            locationNameView = if (helper.showLocationBelow) R.id.location_name_below else R.id.location_name
            // Only one of the two location views is shown; the one not chosen is hidden here, and
            // the chosen one is made visible below.
            RemoteViewTint.setVisible(views, if (helper.showLocationBelow) R.id.location_name else R.id.location_name_below, false)
            RemoteViewTint.setVisible(views, R.id.alarm_container, helper.alarmShowIcon)
            // The empty gap views fill the space when the alarm row is hidden, and are hidden when
            // it shows.
            RemoteViewTint.setVisible(views, R.id.underline_box_top_empty_gap, !helper.alarmShowIcon)
            RemoteViewTint.setVisible(views, R.id.underline_box_bottom_empty_gap, !helper.alarmShowIcon)

            if (helper.alarmShowIcon) {
                setTextAndColor(views, R.id.alarm_time, helper.alarmText)
                RemoteViewTint.setImageTint(views, R.id.alarm_icon, widgetInfos.textColor)
                // Tapping the alarm row opens the activity from DeviceUtils.getAlarmsIntent.
                val alarmPendingIntent = getActivityPendingIntent(context, 0, DeviceUtils.getAlarmsIntent(), 0)
                views.setOnClickPendingIntent(R.id.alarm_container, alarmPendingIntent)
            }
        }
        // common for all layouts
        RemoteViewTint.setVisible(views, locationNameView, true)
        setTextAndColor(views, locationNameView, locationName)

        val weather = model.momentModel.weather
        val temperature = WeatherUtil.formatTemperature(weather, false, false)
        // A "?" temperature means no weather data; the weather icon is then hidden and wind also
        // shows "?".
        val noData = "?" == temperature
        setTextAndColor(views, R.id.temperature, temperature)

        WidgetStyler.applyWeatherIcon(views, R.id.weather_icon, widgetInfos.getIconStyle(context), model.momentModel)
        RemoteViewTint.setVisible(views, R.id.weather_icon, !noData)

        val speedMs = WeatherUtil.formatWindSpeed(weather)
        val direction = WeatherUtil.formatShorterWindDirection(weather)
        var windText = speedMs
        // Direction is appended only when it is non-empty, giving for example "5 NW" instead of "5
        // ".
        if (!TextUtils.isEmpty(direction)) {
            windText = "$speedMs $direction"
        }
        setTextAndColor(views, R.id.wind, if (noData) "?" else windText)

        // interactive stuff
        RemoteViewTint.setVisible(views, R.id.buttons_container, model.widgetEntry.isButtonsVisible)
        WidgetStyler.applyTheme(views, widgetInfos, model.backgroundState)

        // The configuration button is hidden on API 31 and above and shown on older versions.
        RemoteViewTint.setVisible(views, R.id.configuration, if (Build.VERSION.SDK_INT >= 31) false else true)
        val configurationIntent = this.configurationIntent
        // Click intents are optional; without a builder the button gets no click action.
        if (configurationIntent != null) {
            views.setOnClickPendingIntent(R.id.btn_configuration, configurationIntent.build())
        }
        val refreshIntent = this.refreshIntent
        if (refreshIntent != null) {
            views.setOnClickPendingIntent(R.id.btn_refresh, refreshIntent.build())
        }

        // Device-themed layouts are nested inside the empty layout's root view, and that wrapper
        // is what gets returned.
        if (widgetInfos.theme == WidgetConfig.ThemeType.THEME_DEVICE) {
            val root = RemoteViews(context.packageName, R.layout.empty_layout)
            root.addView(R.id.empty_layout_root, views)
            views = root
        }

        return views
    }

    /**
     * Timers exist only in simple mode; start depends on this call having created them.
     */
    override fun attachController(widgetController: ClockWidgetController2) {
        if (!simpleMode) return
        dateTimer = TickTimer()
        clockTimer = TickTimer()
    }

    fun setConfigurationIntent(v: PendingIntentBuilder?) {
        this.configurationIntent = v
    }

    fun setWidgetSize(v: Int) {
        widgetSize = v
        val minWidth145Dp = 145
        val minWidth145 = DimensionUtils.dpToPx(context, minWidth145Dp.toFloat())
        // The widget counts as wide once its size reaches 145 dp in pixels, for example 290 px at
        // density 2.
        isWide = widgetSize >= minWidth145.roundToInt()
    }

    fun setRefreshIntent(value: PendingIntentBuilder?) {
        refreshIntent = value
    }

    fun setInteractive(value: Boolean) {
        interactive = value
    }

    fun setAvailableWidth(value: Int) {
        availableWidth = value
    }

    /**
     * Must follow attachController in simple mode, because checkNotNull throws if the timers are
     * missing.
     */
    override fun start() {
        log("start")
        if (!simpleMode) return
        checkNotNull(dateTimer)
        // The interval is set before start(), because start creates its timer with the stored
        // interval.
        scheduleDateTick()
        dateTimer?.onTick?.add { updateDate() }
        dateTimer?.start()

        checkNotNull(clockTimer).onTick.add { updateClock() }
        scheduleClockTick()
        clockTimer?.start()
    }

    protected fun applyTextColor(remoteViews: RemoteViews, id: Int) {
        if (widgetInfos.theme != WidgetConfig.ThemeType.THEME_DEVICE) {
            // OR-ing with -0x1000000 (0xFF000000) forces full opacity, so 0x336699 becomes
            // 0xFF336699.
            val color = -0x1000000 or widgetInfos.textColor
            remoteViews.setTextColor(id, color)
        }
    }

    /**
     * Sets the text, then applies the configured colour, which is skipped under the device theme.
     */
    protected fun setTextAndColor(remoteViews: RemoteViews, id: Int, text: String?) {
        remoteViews.setTextViewText(id, text)
        applyTextColor(remoteViews, id)
    }

    private fun formatDateLine(): String {
        val moment = model.momentModel.moment
        val time = moment.getLocalTime()
        // The month value is reduced by one to index the month-name array, while the weekday value
        // indexes its array directly.
        val month = DateStrings.monthNames()[TimeUtils.month(time) - 1]
        val dayOfMonth = "" + TimeUtils.dayOfMonth(time)
        val dayOfWeek = DateStrings.weekdayNames()[TimeUtils.dayOfWeek(time)]
        // checkNotNull throws if no current locale is set.
        val locale = Strings.toLocale(checkNotNull(Strings.currentLocale()))
        return FormatUtils.format(month, dayOfWeek, dayOfMonth, locale)
    }

    /**
     * Same as formatDateLine but with short month names, used where space is tight.
     */
    private fun formatDayLine(): String {
        val moment = model.momentModel.moment
        val time = moment.getLocalTime()
        val month = DateStrings.monthNamesShort()[TimeUtils.month(time) - 1]
        val dayOfMonth = "" + TimeUtils.dayOfMonth(time)
        val dayOfWeek = DateStrings.weekdayNames()[TimeUtils.dayOfWeek(time)]
        val locale = Strings.toLocale(checkNotNull(Strings.currentLocale()))
        return FormatUtils.format(month, dayOfWeek, dayOfMonth, locale)
    }

    private fun log(message: String) {
        if (Logger.enabled) {
            Logger.debug(logTag, message)
        }
    }

    private fun updateClock() {
        log("onClockControllerTick")
        scheduleClockTick()
        updateSignal.fire()
    }

    private fun updateDate() {
        log("onDateControllerTick")
        scheduleDateTick()
        updateSignal.fire()
    }

    /**
     * Aims the next clock tick just after the next minute boundary.
     */
    private fun scheduleClockTick() {
        val moment = model.momentModel.moment
        // When the moment is not live, nothing is rescheduled and the timer keeps its previous
        // interval.
        if (!moment.isLive()) return
        val time = moment.getLocalTime()
        // whole seconds left in the current minute, including the current one
        val left = 60L - TimeUtils.second(time)
        val c = 1000L
        // Example: at 42.300 s, left is 18, and the interval is 17 * 1000 + (1000 - 300 + 100) =
        // 17800 ms, landing 100 ms into the next minute.
        val interval = (left - 1L) * c + (c - time % c + 100)
        log("updateClockTimerInterval: next tick after $interval")
        clockTimer?.setInterval(interval)
    }

    private fun updateClockViews(views: RemoteViews) {
        val moment = model.momentModel.moment
        val formatter = DateTimeFormats.getFormatter()
        val time = moment.getLocalTime()
        var text = formatter.formatTime(time, false, false)
        if (text == null) text = ""
        views.setTextViewText(R.id.clock, text)
        setTextAndColor(views, R.id.clock, text)

        // AM/PM counts as present whenever the formatter returns a non-empty string.
        var hasAmPm = false
        var amPm = formatter.amPm(time)
        if ("" != amPm) {
            hasAmPm = true
        }

        if (BuildFlags.debug) {
            amPm = "AM"
            hasAmPm = true
        }

        val clockTextSizeSmallDp = 48
        val clockTextSizeSmall = DimensionUtils.dpToPx(context, clockTextSizeSmallDp)
        val clockTextSizeBigDp = 64
        // Wide widgets start from 64 dp and narrow ones from 48 dp; the fitted size computed next
        // replaces this value.
        val defaultClockTextSize = if (isWide) DimensionUtils.dpToPx(context, clockTextSizeBigDp) else clockTextSizeSmall
        RemoteViewTint.setTextViewTextSizePx(views, R.id.clock, defaultClockTextSize)

        val horizontalPaddingDp = 2
        val horizontalPadding = DimensionUtils.dpToPx(context, horizontalPaddingDp)
        // The fitted size and padding come from ClockTextSizeCalculator for this text, the default
        // size and 2 dp of padding.
        val clockParams = clockLayoutHelper.layoutText(0, defaultClockTextSize, text, horizontalPadding)
        RemoteViewTint.setTextViewTextSizePx(views, R.id.clock, clockParams.textSize)
        views.setViewPadding(R.id.clock, 0, clockParams.paddingTop, 0, clockParams.paddingBottom)

        // GONE rather than INVISIBLE, so a 24-hour clock leaves no space for the AM/PM view.
        views.setViewVisibility(R.id.ampm, if (hasAmPm) android.view.View.VISIBLE else android.view.View.GONE)

        if (hasAmPm) {
            setTextAndColor(views, R.id.ampm, amPm)
            // AM/PM is fitted at a third of the clock size
            val ampmParams = clockLayoutHelper.layoutText(0, defaultClockTextSize / 3, amPm, horizontalPadding)
            RemoteViewTint.setTextViewTextSizePx(views, R.id.ampm, ampmParams.textSize)
            views.setViewPadding(R.id.ampm, 0, ampmParams.paddingTop, 0, ampmParams.paddingBottom)
        }

        if (Logger.enabled) Logger.debug("ClockController, updated with text: $text")
    }

    /**
     * Shows the long date line; if the next-event text fits, switches to the short-month line and
     * shows the event in the alarm row.
     */
    private fun updateDateViews(views: RemoteViews) {
        val dateLine = formatDateLine()
        setTextAndColor(views, R.id.date, dateLine)

        val fuzzyString = NextEventTimeFormatter.getNextEventText(context)

        var fuzzyStringShown = false
        // Both the empty check and the null check must pass before the text is measured.
        if (!TextUtils.isEmpty(fuzzyString) && fuzzyString != null) {
            val minMargin = context.resources.getDimensionPixelSize(R.dimen.half_content_margin)
            val clockTextSize = context.resources.getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size)
            val dateTextSize = clockTextSize + minMargin

            // The measuring size is the big date size for wide widgets and the small one
            // otherwise.
            var widgetTextSize = context.resources.getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size)
            if (!isWide) {
                widgetTextSize = context.resources.getDimensionPixelSize(R.dimen.clock_widget_small_view_date_text_size)
            }
            val clockWidgetDateLine = formatDayLine()

            textMeasurer.textSize = widgetTextSize
            val dateLineWidth = textMeasurer.measureWidth(clockWidgetDateLine)
            val fuzzyStringWidth = textMeasurer.measureWidth(fuzzyString)
            // Width needed is a date text size, the short date line, the event text and a margin.
            // For example, 30 + 120 + 90 + 8 = 248 px fits only if availableWidth is above 248.
            val bottomTextWidthNeeded = dateTextSize + dateLineWidth + fuzzyStringWidth + minMargin
            fuzzyStringShown = bottomTextWidthNeeded < availableWidth

            if (fuzzyStringShown) {
                setTextAndColor(views, R.id.date, clockWidgetDateLine)
            }
        }

        // The alarm row is hidden whenever the event text is missing or does not fit.
        views.setViewVisibility(R.id.alarm_container, if (fuzzyStringShown) android.view.View.VISIBLE else android.view.View.GONE)
        if (fuzzyStringShown) {
            setTextAndColor(views, R.id.alarm_time, fuzzyString)
            RemoteViewTint.setImageTint(views, R.id.alarm_icon, widgetInfos.textColor)
            val alarmPendingIntent = getActivityPendingIntent(context, 0, DeviceUtils.getAlarmsIntent(), 0)
            views.setOnClickPendingIntent(R.id.alarm_container, alarmPendingIntent)
        }
    }

    /**
     * Aims the next date tick 100 ms after the next local midnight, treating local time as
     * milliseconds.
     */
    private fun scheduleDateTick() {
        val moment = model.momentModel.moment
        if (!moment.isLive()) return
        val time = moment.getLocalTime()
        val c: Long = (60 * 60 * 24 * 1000).toLong()
        // Example: 86000000 ms into the day gives 86400000 - 86000000 + 100 = 400100 ms.
        val interval = c - time % c + 100
        log("updateDateTimerInterval: next tick after $interval")
        dateTimer?.setInterval(interval)
    }

    companion object
}
