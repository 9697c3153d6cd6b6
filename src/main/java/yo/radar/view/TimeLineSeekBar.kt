/*
 * Hosts a seek bar over a list of time line values, plus a row of clickable time labels, a
 * progress spinner, two retry buttons and an icon bar, and switches among them by load state.
 * setValues hands the values to the seek bar and marks a layout as pending. The next onLayout then
 * computes the first, day and last labels, fills the gaps between them with rounded intermediate
 * labels and rebuilds the label row. Seek bar events pass through onProgressChanged, which adds a
 * floating label for the selected value and hides any fixed labels it overlaps, then forwards the
 * event to progressChangeListener. Label taps and seekToTouch turn a pixel into progress through
 * the seek bar and report it as a user change.
 */
package yo.radar.view

import app.time.DateTimeFormats
import time.TimeUtils
import clockwidget.ClockTextSizeCalculator
import views.ProgressBarUtils
import ui.ViewUtils
import timeline.TimeLineValue
import util.Check
import app.device.DimensionUtils
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import core.Logger
import app.bridge.BuildFlags
import app.bridge.ErrorReporter
import java.util.ArrayList
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import rs.lib.mp.event.Signal
import i18n.Strings
import yo.app.R

class TimeLineSeekBar
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int=0) : FrameLayout(context, attrs, defStyle), SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    // Receives the seek bar events this view forwards, including the ones it creates itself from
    // label taps and from seekToTouch.
    interface ProgressListener {
        fun onStartTrackingTouch(seekBar: SeekBar?)
        fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean)
        fun onStopTrackingTouch(seekBar: SeekBar)
    }

    // Chooses which children setState shows: LOADING and ERROR hide the seek bar and labels, while
    // the other three show them and differ only in the icon bar and the weather controls.
    enum class LoadState {
        LOADING, ERROR, LOADING_WEATHER, ERROR_LOADING_WEATHER, LOADED
    }

    // A label for the time line, where position is a fraction of the axis from 0 to 1.
    // Intermediate labels have a null value, which makes isDay false.
    private class TickLabel(val position: Float,
                            val label: String,
                            val value: TimeLineValue?,
                            private val time: Long) {

        constructor(position: Float, label: String, time: Long) :
                this(position, label, null, time)

        val isDay: Boolean = value?.isDay == true
    }

    // Horizontal extent of a measured label in pixels, plus the layout resource to inflate for it.
    // In RTL, right is smaller than left.
    private class LabelLayout {
        var left = 0f
        var right = 0f
        var layoutRes = 0
    }

    var progressChangeListener: ProgressListener? = null
    @JvmField
    var timeScale: Float = 0f
    // Index in labels of the first label whose value is a day value; computeLabels recomputes it.
    private var currentIndex: Int = 0
    // Index in values of the first day value. updateSelectedLabel shows no floating label at this
    // index because a fixed day label already sits there.
    private var selectedValueIndex: Int = 0
    // Floating label for the current progress, or null. rebuildTimeline draws it first and skips
    // fixed labels that overlap it.
    private var selectedLabel: TickLabel? = null
    // Set by setValues and cleared by onLayout after computeLabels runs, so labels are measured
    // only after a layout pass.
    private var layoutPending: Boolean = false
    private var state: LoadState? = null
    private var values: List<TimeLineValue> = emptyList()
    private var labels: List<TickLabel> = emptyList()
    private var layouts: List<LabelLayout> = emptyList()
    // A value of 1 rounds intermediate label times to the nearest full hour; any other value
    // rounds them up to the next half or full hour.
    private var roundingMode = 1
    // Views inflated only for measuring text width in layoutLabel and computeLabels; they are not
    // added to the row.
    private var labelMeasureView: TextView? = null
    private var dayLabelMeasureView: TextView? = null

    @JvmField
    var retryClicked = Signal<Any>()
    @JvmField
    var weatherRetryClicked = Signal<Any>()

    // These children are looked up by id on each access, not cached.
    private val myTimeLine: ViewGroup
        get() = findViewById<ViewGroup>(R.id.time_line)

    private val myProgressBar: ProgressBar
        get() = findViewById<ProgressBar>(R.id.progress_bar)

    private val myRetryButton: Button
        get() = findViewById<Button>(R.id.retry)

    private val myEvlaRexBarProgress: ProgressBar
        get() = findViewById<ProgressBar>(R.id.weather_progress_bar)

    private val myWeatherRetryButton: Button
        get() = findViewById<Button>(R.id.weather_retry)

    val seekBarWithLabel: SeekBarWithLabel
        get() = findViewById<SeekBarWithLabel>(R.id.seek_bar)

    val evlaRexBar: EvlaRexBar
        get() = findViewById<EvlaRexBar>(R.id.icons)

    fun hasValues(): Boolean {
        return values.isNotEmpty()
    }

    // Compares the event's raw screen coordinates with the button's visible rectangle on screen.
    // Returns false when the button is hidden or has no visible part.
    fun isTouchingWeatherRetry(ev: MotionEvent): Boolean {
        if (!ViewUtils.isVisible(myWeatherRetryButton)) return false

        val rect = Rect()
        if (!myWeatherRetryButton.getGlobalVisibleRect(rect)) return false

        return rect.contains(ev.rawX.toInt(), ev.rawY.toInt())
    }

    fun resetSeekBar() {
        seekBarWithLabel.reset()
    }

    fun clearSeekBar() {
        seekBarWithLabel.clear()
    }

    // The tag holds the label's index in labels. The label's horizontal centre is converted to
    // progress and applied, then reported as a user change followed by a stop, as if a drag had
    // finished.
    override fun onClick(v: View) {
        if (v is TextView) {
            val textView = v
            val timeLabelIndex = textView.tag as Int
            val pixel = textView.x.toInt() + textView.width / 2
            val progress = seekBarWithLabel.pixelToProgress(pixel)

            Logger.debug(TAG, "onClick: picked progress %d for timeline position %d", progress, timeLabelIndex)

            seekBarWithLabel.progress = progress
            if (progressChangeListener != null) {
                progressChangeListener!!.onProgressChanged(seekBarWithLabel.seekBar, progress, true)
            }
            if (progressChangeListener != null) {
                progressChangeListener!!.onStopTrackingTouch(seekBarWithLabel.seekBar)
            }
        }
    }

    // Drops every retry listener when the view leaves the window.
    override fun onDetachedFromWindow() {
        retryClicked.clear()
        weatherRetryClicked.clear()

        super.onDetachedFromWindow()
    }

    // Labels are computed after super.onLayout, so the seek bar measurements read by layoutLabel
    // come from a finished layout pass.
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        if (!layoutPending && myTimeLine.childCount == 0) return

        if (layoutPending) {
            computeLabels()
            layoutPending = false
        }
    }

    // Called by seekBarWithLabel; refreshes the floating label before forwarding.
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        updateSelectedLabel(progress)
        if (progressChangeListener != null) {
            progressChangeListener!!.onProgressChanged(seekBar, progress, fromUser)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        Logger.debug(TAG, "onStartTrackingTouch: progress=%d", seekBar.progress)
        if (progressChangeListener != null) {
            progressChangeListener!!.onStartTrackingTouch(seekBar)
        }
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        Logger.debug(TAG, "onStopTrackingTouch: progress=%d", seekBar.progress)
        if (progressChangeListener != null) {
            progressChangeListener!!.onStopTrackingTouch(seekBar)
        }
    }

    fun setMax(max: Int) {
        seekBarWithLabel.max = max
    }

    fun setRoundingMode(mode: Int) {
        roundingMode = mode
    }

    // Maps a raw screen x to a pixel distance along the axis, clamped to 0 or axisWidth past
    // either end, with the ends swapped in RTL. The distance goes through pixelToProgress and is
    // applied and reported as a user change, with no start or stop calls.
    fun seekToTouch(ev: MotionEvent) {
        var progress: Int
        val seekBarLocation = IntArray(2)
        seekBarWithLabel.seekBar.getLocationOnScreen(seekBarLocation)
        val seekBarLeft = seekBarLocation[0]
        val seekLeft = seekBarLeft + seekBarWithLabel.seekBar.paddingLeft
        if (ev.rawX <= seekLeft) {
            if (DimensionUtils.isRtl(this)) {
                progress = seekBarWithLabel.axisWidth
            } else {
                progress = 0
            }
        } else {
            val seekRight = seekBarLeft + seekBarWithLabel.axisWidth
            if (ev.rawX >= seekRight) {
                if (!DimensionUtils.isRtl(this)) {
                    progress = seekBarWithLabel.axisWidth
                } else {
                    progress = 0
                }
            } else {
                if (DimensionUtils.isRtl(this)) {
                    // In RTL the origin moves to the seek bar's right edge, so the distance comes
                    // out negative and Math.abs below makes it positive. Example: left 100, width
                    // 500, rawX 400 gives 400 - 600 = -200, then 200.
                    seekBarLocation[0] = seekBarLeft + seekBarWithLabel.seekBar.width
                }
                progress = Math.round(ev.rawX) - seekBarLocation[0]
            }
        }
        progress = seekBarWithLabel.pixelToProgress(Math.abs(progress))
        seekBarWithLabel.progress = progress
        if (progressChangeListener != null) {
            progressChangeListener!!.onProgressChanged(seekBarWithLabel.seekBar, progress, true)
        }
    }

    // Negative values throw. Other values are applied later, through a post to seekBarWithLabel,
    // not right away.
    fun setProgress(progress: Int) {
        if (progress < 0) {
            throw RuntimeException("Invalid progress value $progress")
        }

        seekBarWithLabel.post({ applyProgress(progress) })
    }

    // Every managed child is hidden and both retry buttons are re-enabled first, then only what
    // the new state needs is shown. Each call therefore fully replaces the previous state's
    // visibility.
    fun setState(state: LoadState) {
        Logger.debug(TAG, "setState: %s", state)

        myProgressBar.visibility = View.INVISIBLE
        seekBarWithLabel.visibility = View.INVISIBLE
        myTimeLine.visibility = View.INVISIBLE
        evlaRexBar.visibility = View.INVISIBLE
        myEvlaRexBarProgress.visibility = View.GONE
        myRetryButton.isEnabled = true
        myRetryButton.visibility = View.GONE
        myWeatherRetryButton.isEnabled = true
        myWeatherRetryButton.visibility = View.GONE

        when (state) {
            LoadState.LOADING -> {
                myProgressBar.visibility = View.VISIBLE
                evlaRexBar.showPlaceholder()
            }
            LoadState.ERROR -> myRetryButton.visibility = View.VISIBLE
            else -> {
                myProgressBar.visibility = View.GONE
                seekBarWithLabel.visibility = View.VISIBLE
                myTimeLine.visibility = View.VISIBLE
                ViewUtils.setVisible(evlaRexBar, (state == LoadState.LOADED))

                if (state == LoadState.ERROR_LOADING_WEATHER) {
                    // The text size comes from ClockTextSizeCalculator given a third of the icon
                    // bar height, and the button takes the bar's full height.
                    val calculator = ClockTextSizeCalculator(context)
                    val layout = calculator.layoutText(0, evlaRexBar.height / 3,
                            myWeatherRetryButton.text.toString(), 0)
                    val lp = myWeatherRetryButton.layoutParams
                    lp.height = evlaRexBar.height
                    myWeatherRetryButton.layoutParams = lp
                    myWeatherRetryButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, layout.textSize.toFloat())
                    myWeatherRetryButton.setIncludeFontPadding(false)
                }

                if (state != LoadState.LOADED) {
                    evlaRexBar.showPlaceholder()
                }

                ViewUtils.setVisibleIf(myWeatherRetryButton, state == LoadState.ERROR_LOADING_WEATHER)
                ViewUtils.setVisibleIf(myEvlaRexBarProgress, state == LoadState.LOADING_WEATHER)
            }
        }

        this.state = state
    }

    // The seek bar gets the values at once, but the labels are rebuilt only at the layout pass
    // that requestLayout triggers.
    fun setValues(values: List<TimeLineValue>) {
        seekBarWithLabel.setValues(values)
        this.values = values
        this.layoutPending = true
        requestLayout()
    }

    // Asserts the click happens in ERROR. The button stays disabled until setState re-enables it,
    // so repeated taps dispatch once.
    private fun onRetryClick(v: View) {
        Check.isTrue(state == LoadState.ERROR, "Invalid state")

        myRetryButton.isEnabled = false
        retryClicked.dispatch(null)
    }

    private fun onWeatherRetryClick(v: View) {
        Check.isTrue(state == LoadState.ERROR_LOADING_WEATHER, "Invalid state")

        myWeatherRetryButton.isEnabled = false
        weatherRetryClicked.dispatch(null)
    }

    // Inserts count evenly spaced labels just before next, so each new label lands after the ones
    // added before it. Example: ends at 0 and 0.4 with count 3 give a delta of 0.1 and positions
    // 0.1, 0.2 and 0.3. Returns unchanged if either end label has no value.
    private fun addIntermediateLabels(labels: MutableList<TickLabel>, count: Int,
                                      prev: TickLabel, next: TickLabel) {
        val prevItem = prev.value ?: return
        val prevPosition = prevItem.position
        val nextItem = next.value ?: return
        val delta = (nextItem.position - prevPosition) / (count + 1)
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        for (i in 1..count) {
            var position = i * delta + prevPosition
            var previousTime = seekBarWithLabel.positionToTime(position)
            val newTime: Long
            if (roundingMode == 1) {
                // round to the nearest full hour
                calendar.timeInMillis = previousTime
                val minute = calendar.get(Calendar.MINUTE)
                calendar.set(Calendar.MINUTE, 0)
                if (minute > 30) {
                    calendar.add(Calendar.HOUR, 1)
                }
                newTime = TimeUtils.toLocal(calendar.timeInMillis, timeScale)
            } else {
                // round up to the next half hour
                val min = TimeUtils.timeMinuteOfHour(previousTime)
                // Example: minute 20 adds 10 minutes and minute 45 adds 15. In this mode the
                // position is recomputed from the rounded time; minutes 0 and 30 keep the time as
                // it is.
                if (min in 1..29) {
                    previousTime += TimeUnit.MINUTES.toMillis((30 - min).toLong())
                    position = seekBarWithLabel.timeToPosition(previousTime)
                } else if (min in 31..59) {
                    previousTime += TimeUnit.MINUTES.toMillis((60 - min).toLong())
                    position = seekBarWithLabel.timeToPosition(previousTime)
                }
                newTime = TimeUtils.toLocal(previousTime, timeScale)
            }
            val label = format(newTime)
            labels.add(labels.indexOf(next), TickLabel(position, label, newTime))
        }
    }

    // Measures the text with the measure view for the label's kind. The label's centre is set at
    // axisStart plus its share of axisWidth, shifted back by half its width, and
    // DimensionUtils.signed applies the layout direction.
    private fun layoutLabel(label: TickLabel): LabelLayout {
        var textView = checkNotNull(labelMeasureView)
        if (label.isDay) {
            textView = checkNotNull(dayLabelMeasureView)
        }
        textView.text = label.label
        // measure(0, 0) passes UNSPECIFIED specs, so measuredWidth is the text's natural width.
        textView.measure(0, 0)
        val width = textView.measuredWidth
        val halfWidth = -(width / 2)
        val offset = seekBarWithLabel.axisStart

        val trackWidth = seekBarWithLabel.axisWidth
        val xStart: Int
        // The exact ends skip the multiplication; a middle position is rounded to whole pixels.
        if (label.position == 0f) {
            xStart = DimensionUtils.signed(DimensionUtils.isRtl(this), offset, halfWidth)
        } else if (label.position == 1f) {
            xStart = DimensionUtils.signed(DimensionUtils.isRtl(this), offset, trackWidth, halfWidth)
        } else {
            xStart = DimensionUtils.signed(DimensionUtils.isRtl(this), offset,
                    Math.round(label.position * trackWidth), halfWidth)
        }
        val lr = LabelLayout()
        lr.left = xStart.toFloat()
        // The right edge is the left edge moved by the width in the layout direction.
        lr.right = if (DimensionUtils.isRtl(this)) lr.left - width else lr.left + width
        lr.layoutRes = if (label.isDay) R.layout.view_time_line_day_item else R.layout.view_time_line_item
        return lr
    }

    private fun updateSelectedLabel(progress: Int) {
        // With an empty list there is nothing to reflect, so this is reported and the update is
        // skipped.
        if (values.isEmpty()) {
            ErrorReporter.report(IllegalStateException("myValues are empty, while reflecting the progress"))
            return
        }

        var label: TickLabel? = null
        // progress is used as an index into values. There is no floating label at the first, last
        // or day index. Example: with 11 values, progress 5 gives position 5/10 = 0.5.
        if (progress != 0 && progress != values.size - 1 && progress != selectedValueIndex) {
            val value = values[progress]
            val position: Float = progress * 1.0f / (values.size - 1)
            val time = TimeUtils.toLocal(value.time, timeScale)
            label = TickLabel(position, seekBarWithLabel.labelForProgress, value, time)
        }

        selectedLabel = label
        rebuildTimeline()
    }

    // Builds the fixed labels (the first value at 0, the first day value at its own position, the
    // last value at 1), then fills each of the two gaps with as many intermediate labels as fit.
    // Expects values to be non-empty and to contain a day value.
    private fun computeLabels() {
        val items = values
        val padding = context.resources.getDimensionPixelSize(R.dimen.base_content_margin)
        val labels = ArrayList<TickLabel>()
        val layouts = ArrayList<LabelLayout>()
        val first = items[0]
        labels.add(TickLabel(0f, first.label, first, TimeUtils.toLocal(first.time, timeScale)))

        selectedValueIndex = items.indexOfFirst { it.isDay }
        val day = items[selectedValueIndex]
        val last = items[items.size - 1]
        labels.add(TickLabel(day.position, day.label, day, TimeUtils.toLocal(day.time, timeScale)))
        labels.add(TickLabel(1f, last.label, last, TimeUtils.toLocal(last.time, timeScale)))

        val l1 = labels[0]
        val l2 = labels[1]
        val l3 = labels[2]

        this.labels = labels
        val view: TextView = checkNotNull(labelMeasureView)
        // A wide sample time sets the width of one label, and the margin is added to it.
        view.text = "99:99 AM"
        view.measure(0, 0)
        val width = view.measuredWidth + padding
        // The gap from the first label's right edge to the day label's left edge, divided by that
        // width. Example: a 250 pixel gap with a 100 pixel width fits 2 labels.
        val count1 = Math.round(kotlin.math.abs(layoutLabel(l2).left - layoutLabel(l1).right)) / width
        if (count1 > 0) {
            addIntermediateLabels(labels, count1, l1, l2)
        }
        val count2 = kotlin.math.abs(layoutLabel(l3).left - layoutLabel(l2).right).roundToInt() / width
        if (count2 > 0) {
            addIntermediateLabels(labels, count2, l2, l3)
        }

        // layouts and labels run in parallel, with index i of each describing the same label;
        // rebuildTimeline and onClick depend on this.
        layouts.clear()
        for (label in labels) {
            layouts.add(layoutLabel(label))
        }
        this.layouts = layouts
        currentIndex = labels.indexOfFirst { it.value?.isDay == true }

        rebuildTimeline()
    }

    // Counts two extents as overlapping when they come within margin pixels of each other. In RTL,
    // left and right swap roles because left is the larger value.
    private fun overlaps(l1: LabelLayout, l2: LabelLayout, margin: Int): Boolean {
        if (DimensionUtils.isRtl(this)) {
            return l1.left + margin >= l2.right && l1.right - margin <= l2.left
        } else {
            return l1.right + margin >= l2.left && l1.left - margin <= l2.right
        }
    }

    // Removes every child, including the init placeholder, then adds the floating label followed
    // by each fixed label that does not overlap it. Only fixed labels get a click listener, and
    // their tag is their index in labels.
    private fun rebuildTimeline() {
        myTimeLine.removeAllViews()
        if (layouts.isEmpty()) return

        val inflater = LayoutInflater.from(context)
        var l1: LabelLayout? = null

        val selected = selectedLabel
        if (selected != null) {
            l1 = layoutLabel(selected)
            val v = inflater.inflate(R.layout.view_time_line_item, this, false) as TextView
            v.text = selected.label
            v.setTranslationX(l1.left)
            if (BuildFlags.debug) {
                v.setBackgroundColor(0x55ff0000)
            }
            myTimeLine.addView(v)
        }

        val padding = context.resources.getDimensionPixelSize(R.dimen.base_content_margin)
        var i = 0
        val n = layouts.size
        while (i < n) {
            val l2 = layouts[i]
            if (l1 != null && overlaps(l1, l2, padding)) {
                i++
                continue
            }

            val v = inflater.inflate(l2.layoutRes, this, false) as TextView
            v.text = labels[i].label
            v.setTag(i)
            v.setOnClickListener(this)
            v.setTranslationX(l2.left)
            myTimeLine.addView(v)
            i++
        }
    }

    private fun applyProgress(progress: Int) {
        seekBarWithLabel.progress = progress
    }

    // Inflates the layout, wires the buttons and the seek bar listener, and adds an invisible
    // placeholder label to the row. Initialization ends in LOADING.
    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.view_time_line_seekbar, this, true)

        myRetryButton.text = Strings.get("Retry")
        myRetryButton.setOnClickListener({ view -> onRetryClick(view) })
        ProgressBarUtils.tint(myProgressBar, R.color.radar_progress_color)
        seekBarWithLabel.setExtSeekBarChangeListener(this)

        var v = inflater.inflate(R.layout.view_time_line_item, this, false) as TextView
        v.text = "00:00"
        v.visibility = View.INVISIBLE
        myTimeLine.addView(v)

        // Gives the icon bar the seek bar's left and right padding, so both share the same insets.
        evlaRexBar.setPadding(seekBarWithLabel.paddingLeft, 0, seekBarWithLabel.paddingRight, 0)
        ProgressBarUtils.tint(myEvlaRexBarProgress, R.color.radar_progress_color)
        myEvlaRexBarProgress.visibility = View.GONE

        myWeatherRetryButton.text = Strings.get("Retry")
        myWeatherRetryButton.setOnClickListener({ view -> onWeatherRetryClick(view) })

        v = inflater.inflate(R.layout.view_time_line_item, this, false) as TextView
        labelMeasureView = v
        v = inflater.inflate(R.layout.view_time_line_day_item, this, false) as TextView
        dayLabelMeasureView = v

        setState(LoadState.LOADING)
    }

    companion object {
        private const val TAG = "YoRadar::TimeLineSeekBar"

        /**
         * Times on the full hour use the formatter's short form; all other times use its full
         * form.
         */
        fun format(xtime: Long): String {
            val formatter = DateTimeFormats.getFormatter()
            if (TimeUtils.timeMinuteOfHour(xtime) == 0) {
                return formatter.formatShort(xtime)
            }
            return formatter.format(xtime, false, false)
        }
    }
}
