/*
 * Shows a radar map screen: it reads server, location and API settings from its arguments, creates
 * a GeoMap in onViewCreated and, once the map reports ready, builds a TileOverlayController that
 * loads radar frames as map tiles. Two loaders run side by side, the tile overlay and
 * EvlaRexController's weather cells, and updateTimeBarState merges their load states into one
 * state for the timeline seek bar. Each time the overlay reports success with more than one frame,
 * the timeline, play button and control sizes are set up, and seek bar drags, playback ticks and
 * frame changes then drive each other through progress callbacks. A transparent touch interceptor
 * forwards drags over the control area into the seek bar, and a map-level filter lets a tap on a
 * tile in error state reload it. onStop stops playback, and onDestroyView disposes the controller,
 * map, banner and weather controller.
 */
package yo.radar.fragment

import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import anim.ViewTools
import api.AuthProvider
import api.RadarServer
import api.RadarSource
import app.bridge.BuildFlags
import app.bridge.ErrorReporter
import app.auth.ServerCredentials
import geomap.GeoMap
import geo.GeoPoint
import geo.MapProjection
import geomap.MarkerOptions
import geomap.ScreenPoint
import app.tiles2.TileScreenBounds
import app.device.getRequiredString
import app.device.requireDrawable
import app.device.DimensionUtils
import i18n.Strings
import java.util.ArrayList
import java.util.UUID
import kotlin.math.roundToInt
import app.radar.tiles.TileState
import loading.LoadStatus
import log.Log2
import overlay.LocationCategories
import overlay.LocationCategory
import app.radar.RadarFrame
import overlay.RadarProvider
import overlay.RadarTile
import overlay.TileOverlayController
import core.Clock
import core.Logger
import download.RequestFactory
import app.services.Services
import settings.AppSettings
import app.radar.tile.CheckerTile
import time.TimeUtils
import timeline.TimeLineValue
import ui.BaseFragment
import util.Check
import util.StringUtils
import views.ProgressBarUtils
import ui.ViewUtils
import evlarex.EvlaRexController
import yo.app.R
import yo.app.view.ads.BannerController
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationConstants
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.radar.AuthenticationData
import yo.lib.mp.model.radar.YoRadar
import yo.radar.view.MapTouchInterceptView
import yo.radar.view.RadarPlayButton
import yo.radar.view.RadarTimeControlBar
import yo.radar.view.TimeLineSeekBar

/**
 * Most views and controllers are lateinit because they are bound in onViewCreated or onMapReady,
 * not in the constructor, so any method that may run earlier checks isInitialized before touching
 * them.
 */
public class RadarFragment : BaseFragment() {
    private lateinit var legendSection: View
    private lateinit var tileOverlayController: TileOverlayController
    /**
     * Set by touchFilter when a touch lands on a tile in error state, then read and cleared by the
     * onInterceptedTouch handler set up in onMapReady.
     */
    private var activeTile: RadarTile? = null
    private lateinit var evlaRexController: EvlaRexController
    /**
     * When true, onMapReady gives the RadarServer an AuthProvider; nothing shown here sets it, so
     * it stays false unless changed.
     */
    private var useAuthentication: Boolean = false
    private var bannerController: BannerController? = null
    private lateinit var apiBaseUrl: String
    private lateinit var locationId: String
    private lateinit var map: GeoMap
    private lateinit var mapProjection: MapProjection
    private lateinit var controlBar: RadarTimeControlBar
    /**
     * Set only in onMapReady and cleared in onDestroyView; onStart uses it to avoid asking the map
     * to load again when it is already loaded.
     */
    private var mapReady: Boolean = false
    private lateinit var timeBadge: TextView
    private lateinit var touchInterceptor: View
    private lateinit var mapTouchInterceptView: MapTouchInterceptView
    private lateinit var separatePlayButton: RadarPlayButton
    private lateinit var playButton: RadarPlayButton
    /**
     * Checked by onFrameChanged and onProgressChanged2 so that callbacks arriving after
     * onDestroyView do nothing.
     */
    private var isDestroyed: Boolean = false
    /**
     * Starts true so that a banner created in onViewCreated before onStart begins in the stopped
     * state.
     */
    private var isStopped: Boolean = true
    /**
     * Reused by touchFilter for every touch to hold the rounded view coordinates before they are
     * turned into a map point.
     */
    private val touchPoint = Point()
    /**
     * Read from the "extra_api" argument in onCreate and passed to TileOverlayController; 1 unless
     * the arguments say otherwise.
     */
    private var apiVersion: Int = 1
    private var locationCategory: LocationCategory = LocationCategory.UNITED_STATES

    init {
        this.setRetainInstance(false)
        this.setLogTag("RadarFragment")
    }

    /**
     * Reverses the array in place, and only for right-to-left layouts, so the legend gradient runs
     * the same way as the text. It swaps index i with size-1-i for the first half: [a, b, c]
     * becomes [c, b, a], and the middle item of an odd-sized array stays put.
     */
    private fun reverseForRtl(gradientColors: IntArray) {
        if (this.resources.getBoolean(R.bool.is_rtl)) {
            for (i in 0 until (gradientColors.size / 2)) {
                val temp = gradientColors[gradientColors.size - 1 - i]
                gradientColors[gradientColors.size - 1 - i] = gradientColors[i]
                gradientColors[i] = temp
            }
        }
    }

    /**
     * Besides showing or hiding the spinner, it re-applies the tint and the horizontal section's
     * translucent background on every call.
     */
    private fun showProgress(visible: Boolean) {
        val progressBar = this.findViewById(R.id.progress_bar) as ProgressBar
        ProgressBarUtils.tint(progressBar, R.color.radar_progress_color)
        ViewUtils.setVisible(progressBar, visible)
        
        val horizontalProgressSection = this.findViewById(R.id.horizontal_progress_section)
        horizontalProgressSection.setBackgroundColor(ContextCompat.getColor(this.requireContext(), R.color.radar_grey_transparent))
    }

    /**
     * Builds the three legend bars (rain, sleet, snow) as left-to-right gradients with rounded
     * corners and sets their localized titles.
     */
    private fun setupLegend(legendSection: View) {
        val sectionIds = intArrayOf(R.id.section_1, R.id.section_2, R.id.section_3)
        // The arrays are created fresh on each call, so reverseForRtl's in-place swap flips them
        // once per call and never undoes an earlier flip.
        val gradients = arrayOf(
            intArrayOf(
                -16719486, -16725931, -16734911, -16742601,
                -16749006, -16752856, -5376, -695296,
                -1376116, -8650628
            ),
            intArrayOf(-14114, -7599511),
            intArrayOf(-12783366, -16449451)
        )
        val titles = arrayOf(
            Strings.get("Rain"),
            Strings.get("Sleet"),
            Strings.get("Snow")
        )

        // The loop count 3 must match the sizes of sectionIds, gradients and titles, which all
        // have three entries.
        for (i in 0 until 3) {
            val section = legendSection.findViewById<View>(sectionIds[i])
            val image = section.findViewById<View>(R.id.image)
            val gradientColors = gradients[i]
            this.reverseForRtl(gradientColors)
            val gradientDrawable = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors)
            val cornerRadius = this.resources.getDimensionPixelSize(R.dimen.radar_legend_corner_radius).toFloat()
            gradientDrawable.cornerRadius = cornerRadius
            image.setBackground(gradientDrawable)
            val title: TextView = section.findViewById<View>(R.id.title) as TextView
            title.text = titles[i]
            // Only the middle (sleet) bar is widened, and only when settings ask for a wide
            // legend, so a long title fits under it.
            if (i == 1 && AppSettings.needsWideLegend()) {
                // measure(0, 0) passes unspecified specs, so measuredWidth is the text's natural
                // width and does not depend on the current layout.
                title.measure(0, 0)
                val textWidth: Int = title.measuredWidth
                val layoutParams: ViewGroup.LayoutParams = image.layoutParams
                val contentMargin: Int = this.resources.getDimensionPixelSize(R.dimen.base_content_margin)
                // The width is the larger of 60dp and the title width minus both content margins.
                // For example, with a 300px title and a 16px margin, 300 - 32 = 268px, which wins
                // over 60dp at density 2 (120px).
                val width: Int = Math.max(DimensionUtils.dpToPx(this.requireActivity(), 60), textWidth - contentMargin * 2)
                layoutParams.width = width
                image.layoutParams = layoutParams
            }
        }
    }

    /**
     * Makes the touch interceptor exactly as tall as the control wrapper so it covers the whole
     * control area. In landscape it also reveals the legend, which lives next to the controls
     * there.
     */
    private fun updateControlWrapperSize() {
        val controlWrapper = this.findViewById(R.id.control_wrapper)
        val layoutParams = this.touchInterceptor.getLayoutParams()
        val totalHeight = controlWrapper.getHeight()
        layoutParams.height = totalHeight
        this.touchInterceptor.setLayoutParams(layoutParams)
        if (this.isLandscape()) {
            this.legendSection.visibility = View.VISIBLE
        }
    }

    /**
     * Called from updateTimeBarState only when both the tiles and the weather have loaded. It
     * passes the frame list to the weather controller as its time ranges and fills the seek bar's
     * weather strip with cells.
     */
    private fun showEvlaRex() {
        Logger.info("YoRadar::RadarFragment", "showEvlaRex")
        this.controlBar.timeLineSeekBar.setState(TimeLineSeekBar.LoadState.LOADED)
        // Copies the frame list into a new ArrayList, so later changes to the controller's frames
        // do not reach the weather controller's time ranges.
        val time = ArrayList(this.tileOverlayController.frames())
        this.evlaRexController.timeRanges = time
        val weatherCellBar = this.controlBar.timeLineSeekBar.evlaRexBar
        // The weather bar must still be a placeholder at this point; otherwise check throws
        // IllegalStateException.
        check(weatherCellBar.isPlaceholder)
        this.evlaRexController.applyLayout(weatherCellBar)
        weatherCellBar.setEvlaRex(this.evlaRexController.getCells())
    }

    /**
     * Merges the tile state and the weather state into one seek bar state, and is called whenever
     * either side changes. Tile flags are false while the tile controller is not yet created.
     * Weather still loading wins: LOADING_WEATHER if tiles are done, else LOADING. With weather
     * done, tiles loaded shows the cells, tiles failed shows ERROR, and tiles pending shows
     * LOADING. With weather failed, the result is ERROR_LOADING_WEATHER, ERROR or LOADING in the
     * same order. Any other weather state is only logged.
     */
    private fun updateTimeBarState() {
        val tileLoaded = this::tileOverlayController.isInitialized && this.tileOverlayController.state().value.isSuccess()
        val tileFailed = this::tileOverlayController.isInitialized && this.tileOverlayController.state().value.isError()
        val weatherProgress = this.evlaRexController.stateEvent.value == LoadStatus.PROGRESS
        val weatherSuccess = this.evlaRexController.stateEvent.value == LoadStatus.SUCCESS
        val weatherError = this.evlaRexController.stateEvent.value == LoadStatus.ERROR
        if (tileLoaded && weatherProgress) {
            this.controlBar.timeLineSeekBar.setState(TimeLineSeekBar.LoadState.LOADING_WEATHER)
        } else if (weatherProgress) {
            this.controlBar.timeLineSeekBar.setState(TimeLineSeekBar.LoadState.LOADING)
        } else if (tileLoaded && weatherSuccess) {
            this.showEvlaRex()
        } else if (tileFailed && weatherSuccess) {
            this.controlBar.timeLineSeekBar.setState(TimeLineSeekBar.LoadState.ERROR)
        } else if (weatherSuccess) {
            this.controlBar.timeLineSeekBar.setState(TimeLineSeekBar.LoadState.LOADING)
        } else if (tileLoaded && weatherError) {
            this.controlBar.timeLineSeekBar.setState(TimeLineSeekBar.LoadState.ERROR_LOADING_WEATHER)
        } else if (tileFailed && weatherError) {
            this.controlBar.timeLineSeekBar.setState(TimeLineSeekBar.LoadState.ERROR)
        } else if (weatherError) {
            this.controlBar.timeLineSeekBar.setState(TimeLineSeekBar.LoadState.LOADING)
        } else {
            Logger.info("YoRadar::RadarFragment", "updateTimeBarState: unexpected")
        }
    }

    /**
     * The index is a position in the tile controller's frames, as used by the seek bar. The time
     * is shown in the weather location's time zone. "LIVE" replaces the time for the current
     * frame, except for the NWS_RADAR provider, which always shows a clock time.
     */
    private fun updateTimeBadge(index: Int) {
        val frame = this.tileOverlayController.frames()[index] as RadarFrame
        val timestamp = frame.getTimestamp()
        // The weather location must have info loaded by now; otherwise error() throws
        // IllegalStateException.
        val locationInfo = this.evlaRexController.location.info ?: error("Required value was null.")
        val zone = locationInfo.timeZone
        val time = TimeUtils.toLocal(timestamp, zone)
        var string = TimeLineSeekBar.format(time)
        if (this.tileOverlayController.provider() != RadarProvider.NWS_RADAR && frame.isNow) {
            string = Strings.get("LIVE")
        }
        this.timeBadge.text = string
        this.timeBadge.visibility = View.VISIBLE
    }

    /**
     * Fills the seek bar with one labelled value per frame and sets its position to the first
     * frame marked as now. It returns early on an empty list, so an empty timeline is never set
     * up.
     */
    private fun setupTimeline() {
        val timeLineSeekBar = this.controlBar.timeLineSeekBar
        val frames = this.tileOverlayController.frames()
        if (frames.isEmpty()) {
            return
        }
        val text = Strings.get("LIVE")
        var currentIndex = 0
        // Stays -1 when no frame is marked as now, and that -1 is passed to setProgress unchanged.
        var liveIndex = -1
        for (frame in frames) {
            val radarFrame = frame as RadarFrame
            if (radarFrame.isNow) {
                liveIndex = currentIndex
                break
            } else {
                currentIndex++
            }
        }
        // The seek bar's range is 0..size-1, so each progress value is a valid index into frames.
        timeLineSeekBar.setMax(frames.size - 1)
        val values = ArrayList<TimeLineValue>()
        val locationInfo = this.evlaRexController.location.info ?: error("Required value was null.")
        val zone = locationInfo.timeZone
        frames.forEachIndexed { idx, frame ->
            val radarFrame = frame as RadarFrame
            val label = if (radarFrame.isNow) {
                text
            } else {
                val time = TimeUtils.toLocal(radarFrame.getTimestamp(), zone)
                TimeLineSeekBar.format(time)
            }
            // Frames are spread evenly from 0 to 1. With 5 frames, index 2 gives 2 / 4 = 0.5. It
            // is reached only through setupTimeControls, which requires at least two frames, so
            // size - 1 is never zero here.
            val fraction = idx.toFloat() / (frames.size - 1)
            val value = TimeLineValue(label, radarFrame.isNow, radarFrame.getTimestamp(), fraction)
            values.add(value)
        }
        timeLineSeekBar.setValues(values)
        // Seeking to the live frame happens before the listener is attached below, so this initial
        // setProgress is not passed to onProgressChanged2.
        timeLineSeekBar.setProgress(liveIndex)
        timeLineSeekBar.progressChangeListener = (object : TimeLineSeekBar.ProgressListener {
            // Starts at -1, so the first change to any progress is delivered.
            // Repeated values never reach onProgressChanged2.
            private var myLastProgress: Int = -1

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                this@RadarFragment.onStartTrackingTouch()
            }

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (myLastProgress == progress) {
                    return
                }
                myLastProgress = progress
                this@RadarFragment.onProgressChanged2(progress, fromUser)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                this@RadarFragment.onStopTrackingTouch2()
            }
        })
    }

    /**
     * Shows the map's own error dialog when the map service is unavailable, and tells onStart not
     * to create the map.
     */
    private fun ensureMapAvailable(): Boolean {
        if (!this.map.isMapServiceAvailable) {
            this.map.showErrorDialog()
            return false
        }
        return true
    }

    /**
     * Runs each time setupTimeControls passes its frame-count check. It marks the seek bar loaded,
     * gives it the location's time zone and builds the timeline before wiring play and pause to
     * the tile controller.
     */
    private fun setupPlayButton() {
        val timeLineSeekBar = this.controlBar.timeLineSeekBar
        timeLineSeekBar.setState(TimeLineSeekBar.LoadState.LOADED)
        val locationInfo = this.evlaRexController.location.info ?: error("Required value was null.")
        val zone = locationInfo.timeZone
        timeLineSeekBar.timeScale = zone
        this.setupTimeline()
        // Adds handlers each time this runs, so repeated runs would add duplicate play and pause
        // handlers.
        this.playButton.onPlayClick.add {
            this@RadarFragment.tileOverlayController.play()
        }
        this.playButton.onPauseClick.add {
            this@RadarFragment.tileOverlayController.pause()
        }
        // Asks for a new layout so the control wrapper is measured again now that the timeline has
        // content.
        val controlWrapper = this.findViewById(R.id.control_wrapper)
        controlWrapper.requestLayout()
    }

    /**
     * Animates only a badge that is visible, so calling this again while the badge is already
     * hidden does nothing.
     */
    private fun hideTimeBadge() {
        if (this.timeBadge.visibility == View.VISIBLE) {
            ViewTools.hideWithAnimation(this.timeBadge)
        }
    }

    /**
     * Binds the control bar and picks the time badge and play button for the current orientation.
     * In landscape the control bar's own play button replaces the separate one, which is then
     * hidden.
     */
    private fun bindViews() {
        this.controlBar = this.findViewById(R.id.control_bar) as RadarTimeControlBar
        val bottomSection = this.findViewById(R.id.bottom_section)
        bottomSection.visibility = View.VISIBLE
        this.timeBadge = this.findViewById(R.id.portrait_time_badge) as TextView
        if (this.isLandscape()) {
            this.timeBadge = this.findViewById(R.id.landscape_time_badge) as TextView
        }
        val timeLineSeekBar = this.controlBar.timeLineSeekBar
        val landscape = this.isLandscape()
        this.controlBar.setPlayVisible(landscape)
        if (landscape) {
            this.playButton = this.controlBar.playButton
        }
        ViewUtils.setVisible(this.separatePlayButton, !this.isLandscape())
        // Clicks on the bottom section go to RetryListener with the seek bar and this fragment.
        ViewUtils.setOnClick(bottomSection, RetryListener(timeLineSeekBar, this))
        Log2.debug("YoRadar::RadarFragment", "onRetry")
        // The tile retry runs tileOverlayController.retry, which exists only after onMapReady.
        // updateTimeBarState then refreshes the seek bar at once instead of waiting for the next
        // tile state change.
        timeLineSeekBar.retryClicked.addLambda {
            this@RadarFragment.tileOverlayController.retry()
            this@RadarFragment.updateTimeBarState()
        }
        timeLineSeekBar.weatherRetryClicked.addLambda {
            this@RadarFragment.evlaRexController.loadWeather()
        }
    }

    /**
     * Creates the weather controller for the location given by locationId and starts loading. It
     * must run after bindViews, because the state listener updates the control bar set up there.
     */
    private fun setupEvlaRex() {
        this.evlaRexController = EvlaRexController()
        this.evlaRexController.hasActionButton = this.isLandscape()
        val locationManager = YoModel.locationManager
        val location = Location(locationManager, "radar")
        this.evlaRexController.location = location.also { it.select(this.locationId) }
        val timeLineSeekBar = this.controlBar.timeLineSeekBar
        // Every weather state change recomputes the combined seek bar state.
        this.evlaRexController.stateEvent.addLambda {
            this@RadarFragment.updateTimeBarState()
        }
        this.evlaRexController.loadWeather()
    }

    private fun isLandscape(): Boolean {
        return this.resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    /**
     * Compares the event's raw screen coordinates with the play button's global visible rect, so
     * both are in screen space. A touch inside the button returns false.
     */
    private fun isTouchOutsidePlayButton(event: MotionEvent): Boolean {
        val localRect = Rect()
        this.playButton.getGlobalVisibleRect(localRect)
        return !localRect.contains(event.getRawX().toInt(), event.getRawY().toInt())
    }

    private fun isUnlimitedLicense(): Boolean {
        return YoModel.licenseManager.isUnlimited
    }

    private fun onResetTilesClick(@Suppress("UNUSED_PARAMETER") view: View) {
        this.tileOverlayController.resetTiles()
    }

    private fun onShowDebugTilesClick(@Suppress("UNUSED_PARAMETER") view: View) {
        this.tileOverlayController.toggleDebugTiles()
    }

    private fun onZoomInClick(@Suppress("UNUSED_PARAMETER") view: View) {
        this.tileOverlayController.zoomIn()
    }

    private fun onZoomOutClick(@Suppress("UNUSED_PARAMETER") view: View) {
        this.tileOverlayController.zoomOut()
    }

    private fun onTest1Click(@Suppress("UNUSED_PARAMETER") view: View) {
        this.tileOverlayController.tileLoader.downloadCancelled = false
    }

    private fun onDumpStateClick(@Suppress("UNUSED_PARAMETER") view: View) {
        this.tileOverlayController.dumpState()
    }

    /**
     * Called from the tile state listener each time the overlay reports success. If the controller
     * is not initialized, it logs an exception noting whether it runs on the main thread and
     * returns.
     */
    private fun setupTimeControls() {
        Check.assertNotNull(this.tileOverlayController, "myTileOverlayController is null already")
        if (!this::tileOverlayController.isInitialized) {
            val isMainThread = Clock.getMainThread().isCurrentThread()
            val message = String.format("%s, isMain=%b", "myTileOverlayController is null already", isMainThread)
            Logger.logException(IllegalStateException(message))
            return
        }
        val controller = this.tileOverlayController
        val frames = controller.frames()
        // A single frame or none gives nothing to play or scrub, so the controls stay as they are.
        if (frames.size <= 1) {
            return
        }
        this.setupPlayButton()
        this.updateControlWrapperSize()
        this.playButton.enable()
        this.updateTimeBarState()
        // The spinner stays visible while the weather is still loading and is hidden only once
        // that load has finished or failed.
        val weatherState = this.evlaRexController.stateEvent
        if (weatherState.value == LoadStatus.PROGRESS) {
            return
        }
        this.showProgress(false)
    }

    public fun getOrientation(): Int {
        return this.resources.getConfiguration().orientation
    }

    /**
     * Called through map.onMapReady after createMapAndLoadAsync. It sets up the camera, marker and
     * night style, builds the server, source, request factory and tile controller, and attaches
     * every controller listener. tileOverlayController.retry() runs only after the listeners are
     * attached, so the first load's state changes are observed.
     */
    public fun onMapReady(googleMap: GeoMap) {
        this.map = googleMap
        googleMap.uISettings.zoomControlsEnabled = false
        this.mapProjection = this.map.mapProjection
        if (this.resources.getBoolean(R.bool.isNightMode)) {
            this.map.loadStyle(R.raw.mapstyle_night)
        }
        // Without coordinates in the arguments, the camera falls back to fixed defaults;
        // createArguments leaves them out when either value is NaN.
        val lat = this.requireArguments().getDouble("extra_lat", 40.705311)
        val lon = this.requireArguments().getDouble("extra_long", -74.2581954)
        val geoPoint = GeoPoint(lat, lon)
        // The camera moves to zoom level 6 at the location.
        this.map.moveCamera(geoPoint, 6)
        Log2.debug("YoRadar::RadarFragment", "onMapReady: locationCat=%s", this.locationCategory)
        this.mapReady = true
        val point = GeoPoint(geoPoint.latitude, geoPoint.longitude)
        val markerOptions = MarkerOptions(R.drawable.ic_map_marker_blue, point, 0.9f)
        this.map.addMarkerFromResource(markerOptions)
        val radarServer = RadarServer(this.apiBaseUrl)
        if (this.useAuthentication) {
            radarServer.setAuthProvider(object : AuthProvider {
                // Each call returns new data: a random UUID as the access token, an expiry of
                // 86400, and the current time in milliseconds as the timestamp.
                override fun getAuthenticationData(): AuthenticationData {
                    val authenticationData = AuthenticationData()
                    authenticationData.accessToken = UUID.randomUUID().toString()
                    authenticationData.expiresIn = 86400
                    authenticationData.timestamp = System.currentTimeMillis()
                    return authenticationData
                }
            })
        }
        val radarSource = RadarSource(radarServer)
        val applyTransparencyToTiles = this.map.applyTransparencyToTiles
        val requestFactory = RequestFactory(radarSource, applyTransparencyToTiles)
        this.tileOverlayController = TileOverlayController(
            this.map,
            this.locationCategory,
            this.apiVersion,
            requestFactory
        )
        val checkerTile = CheckerTile
        // Two checker tiles are made, the second with the flag set to true, and given to the
        // controller as its plain and selected checker tiles.
        this.tileOverlayController.setCheckerTile(checkerTile.renderPng(this.requireActivity(), false))
        this.tileOverlayController.setSelectedCheckerTile(checkerTile.renderPng(this.requireActivity(), true))
        this.tileOverlayController.onCurrentFrameChange.addLambda {
            this@RadarFragment.onFrameChanged(checkNotNull(it))
        }
        this.tileOverlayController.onPlaybackFinished.addLambda {
            this@RadarFragment.hideTimeBadge()
            this@RadarFragment.playButton.setActionState(RadarPlayButton.ActionState.ACTION_PLAY)
        }
        // On each frame update, the badge shows the frame at the seek bar's current progress, not
        // an index carried by the event.
        this.tileOverlayController.onFrameUpdate.addLambda {
            this@RadarFragment.updateTimeBadge(
                this@RadarFragment.controlBar.timeLineSeekBar.seekBarWithLabel.progress
            )
        }
        this.tileOverlayController.setOnZoomChanged { zoom ->
            if (BuildFlags.showZoomToast) {
                Toast.makeText(this@RadarFragment.activity, "Zoom changed to $zoom", Toast.LENGTH_SHORT).show()
            }
        }
        // The filter decides which map touches are intercepted. This handler then reloads the
        // error tile the filter recorded, but only if the event's raw coordinates still fall
        // inside that tile's screen bounds. It always clears activeTile afterwards.
        this.mapTouchInterceptView.interceptFilter = this.touchFilter
        this.mapTouchInterceptView.onInterceptedTouch.add { motionEvent ->
            val event = checkNotNull(motionEvent)
            val tile = this@RadarFragment.activeTile ?: error("Required value was null.")
            val bounds = TileScreenBounds.toScreenRect(this@RadarFragment.mapProjection, tile.bounds())
            if (bounds.contains(event.getRawX(), event.getRawY())) {
                this@RadarFragment.tileOverlayController.reloadTile(tile)
            }
            this@RadarFragment.activeTile = null
        }
        this.tileOverlayController.onLoadingStarted.addLambda {
            Log2.debug("YoRadar::RadarFragment", "onLoadingStarted: %s", it)
            this@RadarFragment.showProgress(true)
        }
        this.tileOverlayController.onLoadingFinished.addLambda {
            Log2.debug("YoRadar::RadarFragment", "onLoadingFinished")
            this@RadarFragment.showProgress(false)
        }
        // Tile state listener: success sets up the time controls; states that are neither success
        // nor error are ignored. On error, and only while attached to an activity, it hides the
        // spinner, puts the seek bar into ERROR and posts a centered network error toast.
        run {
            val state = this.tileOverlayController.state()
            state.addLambda { value ->
                val tileOverlayState = checkNotNull(value)
                if (tileOverlayState.isSuccess()) {
                    this@RadarFragment.setupTimeControls()
                } else {
                    if (!tileOverlayState.isError()) {
                        return@addLambda
                    }
                    val activity = this@RadarFragment.activity
                    if (activity == null) {
                        return@addLambda
                    }
                    this@RadarFragment.showProgress(false)
                    val timeLine = this@RadarFragment.controlBar.timeLineSeekBar
                    timeLine.setState(TimeLineSeekBar.LoadState.ERROR)
                    this@RadarFragment.controlBar.post {
                        val toast = Toast.makeText(
                            this@RadarFragment.activity,
                            Strings.get("Network error"),
                            Toast.LENGTH_SHORT
                        )
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                    }
                }
            }
        }
        // Starts the first tile load. Every listener is already attached, so even an immediate
        // state change reaches them.
        this.tileOverlayController.retry()
        // Buttons in the layout are wired to zoom, tile reset, the debug tile toggle, the
        // download-cancel flag and the state dump.
        this.findViewById(R.id.reset_tiles).setOnClickListener { view ->
            this@RadarFragment.onResetTilesClick(
                view
            )
        }
        this.findViewById(R.id.show_debug_tiles).setOnClickListener { view ->
            this@RadarFragment.onShowDebugTilesClick(
                view
            )
        }
        this.findViewById(R.id.zoom_in).setOnClickListener { view ->
            this@RadarFragment.onZoomInClick(
                view
            )
        }
        this.findViewById(R.id.zoom_out).setOnClickListener { view ->
            this@RadarFragment.onZoomOutClick(
                view
            )
        }
        this.findViewById(R.id.test1).setOnClickListener { view ->
            this@RadarFragment.onTest1Click(
                view
            )
        }
        this.findViewById(R.id.dump_state).setOnClickListener { view ->
            this@RadarFragment.onDumpStateClick(
                view
            )
        }
    }

    /**
     * Reads every required argument before the view exists, so onViewCreated and onMapReady can
     * rely on apiBaseUrl, locationId, apiVersion and locationCategory.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Result is not used
        String(ByteArray(0), Charsets.UTF_8)
        val bundle = this.requireArguments()
        this.apiVersion = bundle.getInt("extra_api", 1)
        this.locationId = bundle.getRequiredString("extra_resolved_location_id")
        val baseUrl = bundle.getRequiredString("extra_base_url")
        val configuredBaseUrl = if (!AppSettings.useHttp()) baseUrl else null
        this.apiBaseUrl = configuredBaseUrl ?: baseUrl.replace("https://", "http://", false)
        val networkId = bundle.getRequiredString("extra_network_id")
        val contentProviderId = bundle.getRequiredString("extra_content_provider_id")
        // Credentials are registered under the final base URL, after any scheme change.
        ServerCredentials.setCredentials(this.apiBaseUrl, networkId, contentProviderId)
        // Without "extra_loc_cat", the UNITED_STATES key is used, which matches the field's
        // default.
        val locCatKey = if (bundle.containsKey("extra_loc_cat")) {
            bundle.getRequiredString("extra_loc_cat")
        } else {
            LocationCategory.UNITED_STATES.key()
        }
        this.locationCategory = LocationCategories.fromKey(locCatKey)
        Logger.log(StringUtils.concat("radarApi=", this.apiVersion.toString(), "locationCat=", locCatKey, "locationId=", this.locationId))
    }

    /**
     * isDestroyed is set first so that callbacks arriving during teardown return early. The tile
     * controller and weather controller are disposed only if they were created, and mapReady is
     * cleared so a new view loads the map again.
     */
    public override fun onDestroyView() {
        Log2.debug("YoRadar::RadarFragment", "onDestroyView")
        this.isDestroyed = true
        this.bannerController?.dispose()
        this.bannerController = null
        ErrorReporter.setCustomKey("myIsDestroyed", true)
        if (this::tileOverlayController.isInitialized) {
            this.tileOverlayController.dispose()
        }
        // Removes the touch handlers and filter, since both refer to the tile controller and map
        // that are being disposed.
        this.mapTouchInterceptView.onInterceptedTouch.clear()
        this.mapTouchInterceptView.interceptFilter = null
        if (this::map.isInitialized) {
            this.map.dispose()
        }
        this.mapReady = false
        if (this::evlaRexController.isInitialized) {
            this.evlaRexController.dispose()
        }
        super.onDestroyView()
    }

    /**
     * The map is created asynchronously only if the service is available and it is not loaded yet;
     * map.onStart is called in every case. The banner is told the window is running again.
     */
    override fun onStart() {
        super.onStart()
        val mapAvailable = this.ensureMapAvailable()
        if (!this.mapReady && mapAvailable) {
            this.map.createMapAndLoadAsync(R.id.map)
        }
        this.isStopped = false
        this.bannerController?.isWindowStopped = false
        this.map.onStart()
    }

    /**
     * Playback is stopped and the button shown is reset to its play state, so a later return does
     * not show pause while nothing is playing.
     */
    override fun onStop() {
        if (this::tileOverlayController.isInitialized) {
            this.tileOverlayController.stop()
        }
        if (this::controlBar.isInitialized) {
            this.playButton.setActionState(RadarPlayButton.ActionState.ACTION_PLAY)
        }
        this.map.onStop()
        this.isStopped = true
        this.bannerController?.isWindowStopped = true
        super.onStop()
    }

    /**
     * Order matters: playButton first defaults to the separate button so that bindViews can
     * replace it in landscape, and setupEvlaRex needs the control bar that bindViews binds. The
     * map is created here but loads only in onStart.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.isDestroyed = false
        val buyButton = this.findViewById(R.id.buy_button) as Button
        ViewUtils.setVisible(buyButton, false)
        val mapService = Services.mapFactory
        this.map = mapService.createPresenter(this.requireActivity()) as GeoMap
        this.map.onMapReady.addLambda {
            this@RadarFragment.onMapReady(this@RadarFragment.map)
        }
        this.mapTouchInterceptView = this.findViewById(R.id.map_toch_intercept_view) as MapTouchInterceptView
        Log2.debugEnabled = true
        Log2.verboseEnabled = BuildFlags.verboseLogs
        Log2.debug("YoRadar::RadarFragment", "onCreate: api url: %s", this.apiBaseUrl)
        this.showProgress(false)
        this.separatePlayButton = this.findViewById(R.id.top_button) as RadarPlayButton
        ViewUtils.setVisible(this.separatePlayButton, !this.isLandscape())
        this.playButton = this.separatePlayButton
        this.legendSection = this.findViewById(R.id.control_bar_legend)
        if (this.isLandscape()) {
            this.legendSection = this.findViewById(R.id.landscape_mode_bottom_legend)
        }
        this.legendSection.visibility = View.VISIBLE
        this.setupLegend(this.legendSection)
        this.bindViews()
        this.setupEvlaRex()
        applyGradientColor(
            this.timeBadge,
            this.requireActivity().requireDrawable(R.drawable.ic_round_rect),
            ContextCompat.getColor(this.requireActivity(), R.color.radar_grey_transparent)
        )
        val timeLineSeekBar = this.controlBar.timeLineSeekBar
        this.touchInterceptor = this.findViewById(R.id.touch_interceptor)
        // Sends a gesture that starts over the control area, outside the play button and the
        // weather retry control, into the seek bar. ACTION_DOWN (0) starts tracking, ACTION_MOVE
        // (2) seeks while a drag started over the seek bar, and ACTION_UP (1) resets the state.
        // Events other than ACTION_DOWN are ignored while no gesture is in progress.
        this.touchInterceptor.setOnTouchListener(object : View.OnTouchListener {
            private var myIsTouchOutsideControls: Boolean = false
            private var myIsTouch: Boolean = false

            override fun onTouch(view: View, event: MotionEvent): Boolean {
                if (event.action != 0 && !this.myIsTouch) {
                    return false
                }
                when (event.action) {
                    0 -> {
                        if (!this@RadarFragment.isTouchOutsidePlayButton(event)) {
                            return false
                        }
                        // A touch on the weather retry control returns false, so that control
                        // receives the touch.
                        if (this@RadarFragment.controlBar.timeLineSeekBar.isTouchingWeatherRetry(event)) {
                            return false
                        }
                        this.myIsTouch = true
                        // The forwarded drag is armed only if the seek bar is already tracking at
                        // ACTION_DOWN. Otherwise the touch is consumed and later moves do nothing.
                        this.myIsTouchOutsideControls = timeLineSeekBar.seekBarWithLabel.isTracking
                        if (!timeLineSeekBar.seekBarWithLabel.isTracking) {
                            return true
                        }
                        // The seek bar is reset before jumping to the touch position, so the drag
                        // starts from a clean state.
                        timeLineSeekBar.resetSeekBar()
                        timeLineSeekBar.seekToTouch(event)
                    }
                    2 -> {
                        if (this.myIsTouchOutsideControls) {
                            timeLineSeekBar.seekToTouch(event)
                        }
                    }
                    1 -> {
                        this.myIsTouch = false
                        this.myIsTouchOutsideControls = false
                    }
                }
                return true
            }
        })
        this.playButton.disable()
        // A banner is shown only to users without an unlimited license, and only in portrait. It
        // starts with the current orientation and stop state.
        if (!this.isUnlimitedLicense() && !this.isLandscape()) {
            val context = this.requireContext()
            val banner = BannerController("ca-app-pub-0000000000000000/0000000000", context, view)
            banner.orientation = this.getOrientation()
            banner.isWindowStopped = this.isStopped
            banner.start()
            this.bannerController = banner
        }
    }

    /**
     * Moves the seek bar to the frame the tile controller reports. Because the listener drops
     * repeated values and this call is not from the user, it never selects a frame again.
     */
    public fun onFrameChanged(frameIndex: Int) {
        if (this.isDestroyed) {
            return
        }
        if (this::controlBar.isInitialized) {
            this.controlBar.timeLineSeekBar.setProgress(frameIndex)
        }
    }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.radar_fragment, container, false)
    }

    /**
     * Seek bar callback. A change made by the user selects that frame and switches the button to
     * its play state. The badge follows the progress while playing or during user changes.
     */
    public fun onProgressChanged2(progress: Int, fromUser: Boolean) {
        if (this.isDestroyed) {
            return
        }
        if (fromUser) {
            val frame = this.tileOverlayController.frames()[progress] as RadarFrame
            this.tileOverlayController.selectFrame(frame)
            this.playButton.setActionState(RadarPlayButton.ActionState.ACTION_PLAY)
        }
        if (!this::tileOverlayController.isInitialized) {
            return
        }
        if (this.tileOverlayController.isPlaying() || fromUser) {
            this.updateTimeBadge(progress)
        }
    }

    // Catches touches on tiles that failed to load, so a tap can reload them
    private val touchFilter: (motionEvent: MotionEvent) -> Boolean = { motionEvent ->
        val x = motionEvent.getX().roundToInt()
        val y = motionEvent.getY().roundToInt()
        this.touchPoint.set(x, y)
        val geoPoint = this.mapProjection.fromScreenLocation(ScreenPoint(touchPoint.x, touchPoint.y))
        val region = this.map.visibleRegion.bounds
        val overlayController = this.tileOverlayController
        val tile = overlayController.tileAt(geoPoint, region)
        if (tile != null && tile.state() == TileState.STATE_ERROR) {
            // This branch runs only for tiles in error state; tiles in any other state, and empty
            // spots, return false so the map handles the touch.
            Log2.verbose("YoRadar::RadarFragment", "hasInterceptingTile: tile=\${params}")
            // The tile is looked up from view-local coordinates turned into a map point, but it is
            // confirmed against its screen rect using raw coordinates.
            val bounds = TileScreenBounds.toScreenRect(this.mapProjection, tile.bounds())
            val berlin = bounds.contains(motionEvent.getRawX(), motionEvent.getRawY())
                if (berlin) {
                    // Stored for the onInterceptedTouch handler, which reloads this tile and then
                    // clears the field.
                    this.activeTile = tile
                    Log2.verbose("YoRadar::RadarFragment", "intercepting tile touch")
                    true
                } else {
                    false
                }
        } else {
            false
        }
    }

    /**
     * Tells the tile controller that a user seek has started.
     */
    public fun onStartTrackingTouch() {
        Log2.debug("YoRadar::RadarFragment", "onStartTackingTouch")
        this.tileOverlayController.onSeekStart()
    }

    /**
     * When a drag ends, the badge is hidden before the tile controller is told the seek is over.
     */
    public fun onStopTrackingTouch2() {
        Log2.debug("YoRadar::RadarFragment", "onStopTrackingTouch")
        this.hideTimeBadge()
        this.tileOverlayController.onSeekStop()
    }

    public companion object {
        /**
         * mutate() on a new drawable from the constant state gives this copy its own state, so
         * setting the color does not affect other uses of the same resource. Drawables that are
         * not GradientDrawable leave the view's background unchanged.
         */
        private fun applyGradientColor(view: View, drawable: Drawable, color: Int) {
            val constantState = drawable.constantState
            checkNotNull(constantState) { "Required value was null." }
            val mutateDrawable: Drawable = constantState.newDrawable().mutate()
            if (mutateDrawable is GradientDrawable) {
                mutateDrawable.setColor(color)
                view.setBackground(mutateDrawable)
            }
        }

        /**
         * Checks run in order: USA first, then the European radar country set, then two literal
         * country ids for JAPAN and AUSTRALIA. Anything else maps to OTHER.
         */
        public fun locationCategoryFor(info: LocationInfo): LocationCategory {
            var category = LocationCategory.OTHER
            val countryId = info.countryId
            if (info.isUsa()) {
                category = LocationCategory.UNITED_STATES
            } else if (LocationConstants.isRallelixEuropeanRadarCountry(countryId)) {
                category = LocationCategory.EU
            } else if ("1861060" == countryId) {
                category = LocationCategory.JAPAN
            } else if ("2077456" == countryId) {
                category = LocationCategory.AUSTRALIA
            }
            return category
        }

        /**
         * Builds the argument bundle that onCreate and onMapReady read.
         */
        public fun createArguments(
            lat: Double,
            lon: Double,
            locationCategory: LocationCategory,
            resolvedLocationId: String?
        ): Bundle {
            val bundle = Bundle()
            // Both coordinates are stored only when neither is NaN; otherwise onMapReady uses its
            // defaults.
            if (!lat.isNaN() && !lon.isNaN()) {
                bundle.putDouble("extra_lat", lat)
                bundle.putDouble("extra_long", lon)
            }
            // The API version is 1, except for UNITED_STATES with the remote flag
            // "rallelix_radar_us_enabled" off, which gives 0.
            var api = 1
            if (locationCategory == LocationCategory.UNITED_STATES) {
                if (!YoModel.remoteConfig.getBoolean("rallelix_radar_us_enabled")) {
                    api = 0
                }
            }
            bundle.putString("extra_loc_cat", locationCategory.key())
            val debugMapServer = DebugOptions.mapServerName
            val baseUrl = if (debugMapServer != null) {
                "http://" + debugMapServer + "." + YoModel.rootDomain
            } else {
                null
            }
            val finalBaseUrl = baseUrl ?: YoModel.remoteConfig.getRallelixRadarBaseUrl()
            // A missing remote config value is parsed as an empty string rather than null.
            val parsedNetworkId = YoRadar.Companion.parseConfigString(YoModel.remoteConfig.getString("network_id_new") ?: "")
            val parsedContentProviderId = YoRadar.Companion.parseConfigString(YoModel.remoteConfig.getString("content_provider_id_new") ?: "")
            bundle.putInt("extra_api", api)
            bundle.putString("extra_base_url", finalBaseUrl)
            bundle.putString("extra_network_id", parsedNetworkId)
            bundle.putString("extra_content_provider_id", parsedContentProviderId)
            bundle.putString("extra_resolved_location_id", resolvedLocationId)
            return bundle
        }
    }
}
