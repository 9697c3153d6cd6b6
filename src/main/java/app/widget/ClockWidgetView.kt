/*
 * Holds the small clock widget's settings and turns them into a RemoteViews in getRemoteViews. A
 * caller fills the properties first, and getRemoteViews reads them once, so later changes show
 * only in the next RemoteViews. Null layout params, a null textColor or a null locationIntent
 * leave the layout's own values for those views.
 */
package app.widget

import android.app.PendingIntent
import android.util.TypedValue
import android.widget.RemoteViews
import app.forecast.WidgetView
import clockwidget.TextLayoutParams
import yo.app.R

/**
 * The clock part of the small clock widget: a TextClock at the location's time zone with its
 * AM/PM marker, the temperature and the location name, sized by ClockSmallViewConfigurator.
 */
class ClockWidgetView : WidgetView() {
    var isAmPmShown = false
    var timeParams: TextLayoutParams? = null
    var amPmParams: TextLayoutParams? = null
        private set
    var temperatureParams: TextLayoutParams? = null
    var timeZoneId: String? = null
    var temperatureText: String = ""
    var locationName: String = ""
    /** Null under the device theme, whose layout colours the texts. */
    var textColor: Int? = null
    var locationIntent: PendingIntent? = null

    init {
        layoutId = R.layout.clock_small_widget_layout
    }

    fun setAmPmParams(params: TextLayoutParams) {
        amPmParams = params
    }

    override fun getRemoteViews(): RemoteViews {
        val views = RemoteViews(context.packageName, layoutId)
        // The clock and its AM/PM marker get the same zone through a reflective call by method
        // name, so both show the time of one zone.
        views.setString(R.id.clock, "setTimeZone", timeZoneId)
        views.setString(R.id.ampm, "setTimeZone", timeZoneId)
        // 0 and 8 are View.VISIBLE and View.GONE. A hidden marker takes no room.
        views.setViewVisibility(R.id.ampm, if (isAmPmShown) 0 else 8)
        apply(views, R.id.clock, timeParams)
        apply(views, R.id.ampm, amPmParams)
        apply(views, R.id.temperature, temperatureParams)
        // Only the temperature gets a left margin from its params, given in raw pixels.
        temperatureParams?.let { views.setViewLayoutMargin(R.id.temperature, RemoteViews.MARGIN_LEFT, it.leftMargin.toFloat(), TypedValue.COMPLEX_UNIT_PX) }
        views.setTextViewText(R.id.temperature, temperatureText)
        views.setTextViewText(R.id.location_name, locationName)
        textColor?.let { color ->
            for (id in intArrayOf(R.id.clock, R.id.ampm, R.id.temperature, R.id.location_name)) {
                // ORing with -0x1000000 sets the alpha byte to full, so a colour stored without
                // alpha, such as 0x336699, becomes opaque 0xFF336699 rather than invisible.
                views.setTextColor(id, color or -0x1000000)
            }
        }
        locationIntent?.let { views.setOnClickPendingIntent(R.id.location_name, it) }
        return views
    }

    private fun apply(views: RemoteViews, id: Int, params: TextLayoutParams?) {
        // Null params keep the layout's size and padding. Otherwise the left and right padding are
        // set to 0, whatever the layout had.
        if (params == null) return
        views.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_PX, params.textSize.toFloat())
        views.setViewPadding(id, 0, params.paddingTop, 0, params.paddingBottom)
    }
}
