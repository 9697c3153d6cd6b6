package clockwidget

import android.content.Context
import android.text.format.DateFormat
import app.device.DimensionUtils
import yo.lib.mp.model.location.moment.MomentModel
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Lays out the big clock widget for a size: the clock and AM/PM text sizes (fitted with
 * [ClockTextSizeCalculator]), the TextClocks' time zone and date format at the widget's
 * location, where the location name goes and whether the next calendar event shows.
 */
class RemoteViewHelper(private val context: Context) {
    private val calculator = ClockTextSizeCalculator(context)
    private var width = 0
    private var height = 0
    private var momentModel: MomentModel? = null
    private var locationName = ""

    /** What [build] found for the set size, moment and location name. */
    class ClockLayout(
        val showAMPM: Boolean,
        val timeZoneId: String,
        val textParams: ClockParamsPair,
        val dateFormat: CharSequence,
        val showLocationBelow: Boolean,
        val alarmShowIcon: Boolean,
        val alarmText: String?,
    )

    /** The widget's size in px; 0 while the launcher has reported none. */
    fun setSize(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    fun setMoment(momentModel: MomentModel) {
        this.momentModel = momentModel
    }

    fun setLocationName(name: String) {
        locationName = name
    }

    fun build(): ClockLayout {
        val showAmPm = !DateFormat.is24HourFormat(context)
        val sample = if (showAmPm) "12:59" else "23:59"
        // The clock takes half the height (a 64dp line before the size is known) and 3/4 of the width.
        val clockHeight = if (height > 0) height / 2 else DimensionUtils.dpToPx(context, 64)
        val padding = DimensionUtils.dpToPx(context, 2)
        val clock = calculator.layoutText(width * 3 / 4, clockHeight, sample, padding)
        val ampm = calculator.layoutText(0, clockHeight / 3, "PM", padding)
        val alarmText = NextEventTimeFormatter.getNextEventText(context)
        // A tall widget (145dp and more) puts the location name on its own line below the clock.
        val showLocationBelow = height >= DimensionUtils.dpToPx(context, 145)
        return ClockLayout(
            showAmPm,
            timeZoneId(),
            ClockParamsPair(clock, ampm),
            DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEMMMd"),
            showLocationBelow,
            alarmText != null,
            alarmText,
        )
    }

    private fun timeZoneId(): String {
        val offset = momentModel?.moment?.timeZone ?: return java.util.TimeZone.getDefault().id
        return timeZoneId(offset)
    }

    companion object {
        /** "GMT+03:00" for a zone offset in hours, so that a TextClock shows the location's time. */
        @JvmStatic
        fun timeZoneId(offset: Float): String {
            val minutes = (abs(offset) * 60).roundToInt()
            return String.format(Locale.US, "GMT%s%02d:%02d", if (offset < 0) "-" else "+", minutes / 60, minutes % 60)
        }
    }
}
