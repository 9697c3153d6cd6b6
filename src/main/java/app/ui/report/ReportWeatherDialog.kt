/*
 * Lets the user report the weather outside by picking one of six weather options and how long to
 * keep it. doCreateDialog marks the options as night or day from the sun at the home location,
 * preselects a still-valid earlier report, then builds a FrameLayout root and fills it through
 * setupViews. Picking an option applies it at once to WeatherManager.userWeather, and picking it
 * again clears it and cancels ReportWeatherWorker. Send builds a WeatherData from geolocation or
 * home coordinates, enqueues the worker and dismisses. Every view getter looks up rootView, so
 * rootView must be assigned and setupViews run before any of them is used.
 */
package app.ui.report

import weatheritem.WeatherOption
import weatheritem.WeatherOptionAdapter
import ui.BaseDialogFragment
import core.Logger
import time.TimeUtils
import astro.time.SolarCalculator
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.bridge.Analytics
import i18n.Strings
import yo.app.R
import yo.host.worker.ReportWeatherWorker
import yo.host.worker.WeatherData
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.options.UserWeatherOptions
import yo.lib.mp.model.weather.UserWeather
import yo.lib.mp.model.weather.WeatherManager

class ReportWeatherDialog : BaseDialogFragment() {
    /**
     * Called from onDismiss after the base class has handled the dismissal.
     */
    var onDismissListener: DialogInterface.OnDismissListener? = null

    private lateinit var rootView: ViewGroup
    private var selectionChanged = false
    /**
     * Recorded by setupViews and compared in onConfigurationChanged, so the views are rebuilt only
     * when the orientation really changes.
     */
    private var orientation = 0

    private val sunCalculator = SolarCalculator()

    /**
     * The list order fixes the positions stored in selectedIndex, and its size of six sets the
     * landscape column count.
     */
    private val weatherItems: List<WeatherOption> = run {
        val rain = WeatherOption("rain")
        val overcast = WeatherOption("overcast")
        val partlyCloudy = WeatherOption("partlyCloudy")
        val clear = WeatherOption("clear")
        val thunderstorm = WeatherOption("thunderstorm")
        thunderstorm.setIconId(R.drawable.weather_icons_large_15)
        listOf(rain, overcast, partlyCloudy, clear, thunderstorm, WeatherOption("snow"))
    }
    /**
     * Parallel to intervalMillis: the same index picks both the label and its duration.
     */
    private val intervalLabels = arrayOf<CharSequence>(
        "15 ${Strings.translate("m")}",
        "30 ${Strings.translate("m")}",
        "1 ${Strings.translate("h")}"
    )
    /**
     * 900000 ms is 15 minutes, 1800000 ms is 30 minutes and 3600000 ms is 1 hour, matching
     * intervalLabels.
     */
    private val intervalMillis = arrayOf(900000L, 1800000L, 3600000L)
    private var intervalIndex = 0
    private val pendingWeather = UserWeather()
    /**
     * A value of -1 means no option is selected, and the Send button stays disabled.
     */
    private var selectedIndex = -1
    /**
     * Set to true only after sendReport has enqueued the worker.
     */
    var reported = false

    /**
     * Looked up on each access, so it works only after setupViews has inflated the layout into
     * rootView.
     */
    private val sendButton: Button
        get() = rootView.findViewById(R.id.button)

    private val homeLocationInfo: LocationInfo
        get() {
            val locationManager = locationManager
            val homeId = locationManager.resolveHomeId()
            return LocationInfoCollection.get(homeId)
        }

    /**
     * For example, intervalIndex 1 gives 1800000 ms.
     */
    private val keepWeatherMs: Long
        get() = intervalMillis[intervalIndex]

    private val locationManager: LocationManager
        get() = YoModel.locationManager

    private val recyclerView: RecyclerView
        get() = rootView.findViewById(R.id.recycler_view)

    private val descriptionView: TextView?
        get() = rootView.findViewById(R.id.weather_description)

    private fun doNothing() {
    }

    /**
     * The position is found with indexOf, so it depends on how WeatherOption defines equality.
     */
    private fun onWeatherItemClick(item: WeatherOption) {
        val position = weatherItems.indexOf(item)
        val changed = position != selectedIndex
        Logger.i(TAG, "onWeatherItemClick: $position, selected=$changed")
        if (changed) {
            selectWeatherItem(item)
            applyWeatherSelection()
        } else {
            // Clicking the selected item again clears the user's weather
            resetSelection()
            WeatherManager.userWeather.clear()
            ReportWeatherWorker.cancel(requireContext())
        }
    }

    /**
     * Returns the dialog to its empty state: default prompt, no highlighted option and Send
     * disabled.
     */
    private fun resetSelection() {
        resetDescription()
        for (item in weatherItems) {
            item.setSelected(false)
        }
        recyclerView.adapter?.notifyDataSetChanged()
        selectedIndex = -1
        selectionChanged = false
        sendButton.isEnabled = false
    }

    private fun resetDescription() {
        descriptionView?.text = Strings.translate("What is the weather outside?")
        descriptionView?.setTypeface(null, Typeface.NORMAL)
        descriptionView?.gravity = Gravity.START
    }

    /**
     * Highlights only the clicked item, enables Send and redraws the whole grid. setupViews also
     * calls it to restore a selection after the views are rebuilt.
     */
    private fun selectWeatherItem(item: WeatherOption) {
        descriptionView?.text = item.getLabel()
        descriptionView?.gravity = Gravity.CENTER_HORIZONTAL
        descriptionView?.setTypeface(null, Typeface.BOLD)

        val position = weatherItems.indexOf(item)
        selectionChanged = (position != selectedIndex)
        selectedIndex = position
        Logger.i(TAG, "selectWeatherItem: ${selectedIndex}")

        for (candidate in weatherItems) {
            val isSelected = candidate === item
            candidate.setSelected(isSelected)
            if (isSelected) {
                sendButton.isEnabled = true
            }
        }
        recyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Send is enabled only after a selection, so the negative-index check guards an unexpected
     * call.
     */
    private fun sendReport() {
        Analytics.logEvent("ugc_weather_send", null)
        val index = selectedIndex
        if (index < 0) {
            throw IllegalStateException("Selection must me positive or 0")
        }
        Logger.i(TAG, "onSend: $index")

        val context = requireActivity()

        val replay = WeatherData()
        replay.weather = weatherItems[index].getWeatherId()
        replay.holdFor = keepWeatherMs
        // The report counter goes up before the worker is enqueued.
        UserWeatherOptions.reportCount = UserWeatherOptions.reportCount + 1
        replay.utcObserved = TimeUtils.currentTimeMs()
        val locationManager = locationManager
        // With geolocation on, the fix's own accuracy is sent and there is no location id.
        // Otherwise the home location's position is sent with NaN accuracy and the home id.
        if (locationManager.isGeoLocationEnabled) {
            val location = locationManager.geoLocationInfo
            replay.lat = location.latitude
            replay.lon = location.longitude
            replay.altitude = location.altitude
            replay.accuracy = location.accuracy
            replay.locationId = null
        } else {
            val homeId = locationManager.resolveHomeId()
            val home = LocationInfoCollection.get(homeId)
            replay.lat = home.earthPosition.latitude
            replay.lon = home.earthPosition.longitude
            replay.altitude = home.earthPosition.elevation.toDouble()
            replay.accuracy = Float.NaN
            replay.locationId = homeId
        }
        val gmt = TimeUtils.formatGmt(replay.utcObserved)
        Logger.i(TAG, "\ngmt=${gmt}\nlat=${LocationManager.formatEarthCoordinateOrNull(replay.lat)}\nlon=${LocationManager.formatEarthCoordinateOrNull(replay.lon)}\naltitude=${LocationManager.formatEarthCoordinateOrNull(replay.altitude)}\naccuracy=${replay.accuracy}\nlocationId=${replay.locationId}")
        ReportWeatherWorker.enqueue(context, replay)
        reported = true
    }

    /**
     * Opens a single-choice list with the current interval checked.
     */
    private fun showIntervalDialog() {
        val builder = AlertDialog.Builder(activity)
        builder.setSingleChoiceItems(intervalLabels, intervalIndex) { dialog, which ->
            onIntervalSelected(dialog, which)
        }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Saves the choice in UserWeatherOptions, so the next dialog starts with it, then refreshes
     * the label and closes the chooser.
     */
    private fun onIntervalSelected(dialog: DialogInterface, which: Int) {
        intervalIndex = which
        UserWeatherOptions.keepWeatherMs = intervalMillis[which]
        updateIntervalView()
        dialog.dismiss()
    }

    /**
     * Called again on each rebuild and each interval change, so the click listener is set again on
     * the newly found section view.
     */
    private fun updateIntervalView() {
        val section = rootView.findViewById<View>(R.id.keep_weather_section)
        section.setOnClickListener(View.OnClickListener { latestView -> onIntervalSectionClick(latestView) })

        val label = rootView.findViewById<TextView>(R.id.keep_weather_label)
        label.text = Strings.translate("Keep the weather for")

        val interval = rootView.findViewById<TextView>(R.id.keep_weather_interval)
        interval.text = intervalLabels[intervalIndex]
    }

    private fun onIntervalSectionClick(latestView: View) {
        showIntervalDialog()
    }

    /**
     * Replaces everything inside rootView, so it can run again after a rotation without stacking
     * layouts. Portrait uses 3 columns and landscape one column per option, so 6 columns in one
     * row.
     */
    private fun setupViews() {
        val context = requireActivity()
        orientation = context.getResources().getConfiguration().orientation
        rootView.removeAllViews()
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.report_weather_dialog, null, false)
        rootView.addView(view)

        sendButton.isEnabled = false
        sendButton.text = Strings.translate("Send")
        sendButton.setOnClickListener(View.OnClickListener { latestView -> onSendClick(latestView) })

        val title = rootView.findViewById<TextView>(R.id.title)
        title.text = Strings.translate("Help YoWindow.")

        resetDescription()

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            recyclerView.setLayoutManager(StaggeredGridLayoutManager(3, RecyclerView.VERTICAL))
        } else {
            recyclerView.setLayoutManager(StaggeredGridLayoutManager(weatherItems.size, RecyclerView.VERTICAL))
        }

        val adapter = WeatherOptionAdapter(weatherItems)
        adapter.setOnItemClickListener { item -> onWeatherItemClick(item) }
        recyclerView.adapter = (adapter)

        // Restores a selection made before a rotation, or the one preselected in doCreateDialog.
        if (selectedIndex != -1) {
            selectWeatherItem(weatherItems[selectedIndex])
        }

        // A saved duration that is not one of the three values falls back to index 0, which is 15
        // minutes.
        val index = intervalMillis.indexOf(UserWeatherOptions.keepWeatherMs)
        intervalIndex = if (index != -1) index else 0
        updateIntervalView()
    }

    /**
     * The report is queued before the dialog is dismissed, so onDismissListener sees reported as
     * true.
     */
    private fun onSendClick(view: View) {
        sendReport()
        val dialog = getDialog()
        if (dialog != null) {
            dialog.dismiss()
        }
    }

    /**
     * Pushes the selected weather and the current hold time into the shared userWeather. Without a
     * selection it does nothing.
     */
    private fun applyWeatherSelection() {
        val index = selectedIndex
        if (index == -1) {
            return
        }
        val weather = WeatherManager.userWeather
        val item = weatherItems[index]
        weather.setExpirationAgeMs(keepWeatherMs)
        weather.selectWeatherId(item.getWeatherId())
        weather.apply()
    }

    fun isHomeSunBelowHorizon(): Boolean {
        val info = homeLocationInfo
        return isSunBelowHorizon(TimeUtils.currentTimeMs(), info)
    }

    /**
     * Sets the time on the shared calculator before asking for the sun's position. A negative
     * altitude counts as below the horizon.
     */
    fun isSunBelowHorizon(time: Long, locationInfo: LocationInfo): Boolean {
        sunCalculator.time = time
        return sunCalculator.getSunPosition(locationInfo.earthPosition).altitude < 0.0
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        Logger.i(TAG, "onConfigurationChanged")
        if (orientation != newConfig.orientation) {
            setupViews()
        }
        super.onConfigurationChanged(newConfig)
    }

    override fun onDestroy() {
        Logger.i(TAG, "onDestroy:")
        val handler = Handler(Looper.getMainLooper())
        handler.post(Runnable { doNothing() })
        super.onDestroy()
    }

    override fun onDestroyView() {
        Logger.i(TAG, "onDestroyView:")
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        val listener = onDismissListener
        if (listener != null) {
            listener.onDismiss(dialog)
        }
        Logger.i(TAG, "onDismiss")
    }

    /**
     * The night flag is computed again for each option, using the home location and the current
     * time.
     */
    override fun doCreateDialog(savedInstanceState: Bundle?): Dialog {
        Analytics.logEvent("ugc_weather_dialog_open", null)

        for (item in weatherItems) {
            item.setNight(isHomeSunBelowHorizon())
        }

        val weather = WeatherManager.userWeather
        // An expired earlier report leaves nothing selected, and so does a weather id that matches
        // none of the options.
        if (!weather.isExpired()) {
            // Preselect the weather the user reported before, while it is still valid
            val weatherId = weather.weatherId
            if (weatherId != null) {
                val item = weatherItems.firstOrNull { it.getWeatherId() == weatherId }
                if (item != null) {
                    selectedIndex = weatherItems.indexOf(item)
                }
            }
        }
        pendingWeather.setContent(weather)

        val context = requireActivity()
        val builder = androidx.appcompat.app.AlertDialog.Builder(context)
        // rootView must exist before setupViews runs, because every view getter reads from it.
        rootView = FrameLayout(context)
        setupViews()
        builder.setView(rootView)
        builder.setCancelable(true)
        val dialog = builder.create()
        val window = dialog.getWindow()
        // The area behind the dialog is not dimmed.
        window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        return dialog
    }

    companion object {
        private val TAG = "ReportWeatherDialogFragment"
    }
}
