/*
 * Shows a waiting page with a location title, the current temperature and weather icon, a brand
 * line, and a progress bar with a loading label for the screen's task. Location and moment-model
 * changes, and the task's progress and label signals, go to listeners that refresh single parts
 * and then ask for layout. doLayout stacks the title, temperature and icon from the middle upward,
 * and the brand line, loading label and bar up from the bottom. Listeners are added in onShow and
 * removed in onHide, and when the task changes the page moves its listeners from the old task to
 * the new one. A callback set on the page is called through notifyComplete.
 */
package app.wait

import layout2.ProgressBar
import app.menu.TextField
import app.menu.TextFieldFactory
import settings.AppSettings
import i18n.Strings
import app.bridge.Callback2
import log.Log2
import app.weather.landscape.WeatherStage
import app.weather.panel.WeatherIconView
import app.bridge.BuildFlags
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.task.Task2
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.weather.WeatherUtil
import kotlin.math.floor
import kotlin.math.max

/**
 * The page owns its own Location and the MomentModel built on it, so doDispose must dispose both.
 */
class WaitPage(screen: WaitScreen, locationManager:LocationManager) : Page(screen) {
    private val titleText: TextField
    private val weatherGroup: DisplayObjectContainer
    private var weatherIcon: WeatherIconView? = null
    private val temperatureText: TextField
    private val brandText: TextField
    private val loadingText: TextField
    private val progressBar: ProgressBar
    private var titleKey = ""
    private val onMomentChange: EventListener<DeltaEvent>
    private val onLocationChange: EventListener<Event?>
    private var location: Location
    private var momentModel: MomentModel
    private val onProgress: EventListener<Event?>
    private val onLabelChange: EventListener<Event?>

    /**
     * Every text field and the bar are made here, so the listeners and layout code below can use
     * them at any time.
     */
    init {
        location = Location(locationManager, "progressWaitPage")
        momentModel = MomentModel(location,"WaitScreen")
        val tff = TextFieldFactory
        titleText = tff.create(myScreen.mediumFontStyle)
        titleText.maxWidth = AppSettings.scale * 250
        addChild(titleText)
        weatherGroup = DisplayObjectContainer()
        addChild(weatherGroup)
        temperatureText = tff.create(myScreen.temperatureFontStyle)
        temperatureText.setText("?")
        weatherGroup.addChild(temperatureText)
        brandText = tff.create(myScreen.mediumFontStyle)
        brandText.setText(Strings.get("YoWindow Weather"))
        brandText.setAlpha(0.7f)
        addChild(brandText)
        loadingText = tff.create(myScreen.mediumFontStyle)
        loadingText.setAlpha(0.7f)
        addChild(loadingText)
        progressBar = ProgressBar()
        progressBar.setFillColor(0x498cc9)
        progressBar.setTrackColor(0x1f5d94)
        progressBar.setStartValue(0f)
        addChild(progressBar)
        isInteractive = true
        updateLoadingLabel()
        onMomentChange = EventListener<DeltaEvent> { reflectWeather() }
        onLocationChange = EventListener<Event?> { updateTitle() }
        onProgress = EventListener<Event?> { updateProgress() }
        onLabelChange = EventListener<Event?> {
            updateLoadingLabel()
            layoutLoadingText()
        }
    }

    /**
     * With no selected location, the temperature is cleared and the icon hidden. Otherwise both
     * are shown only when the temperature is a number and the weather is not expired. The icon
     * view is made once, the first time the stage's UI atlas has the large icon textures, and is
     * reused after that. Each path ends in invalidate, so doLayout places the result.
     */
    private fun reflectWeather() {
        if (location.getId() == null) {
            temperatureText.setText("")
            weatherIcon?.let {
                weatherIcon!!.setVisible(false)
            }
            invalidate()
            return
        }
        val ok = !momentModel.weather.temperature.value.isNaN() && !momentModel.weather.isExpired
        temperatureText.setVisible(ok)
        if (ok) {
            var s = WeatherUtil.formatTemperature(momentModel.weather, false, false)
            s = " $s"
            temperatureText.setText(s)
        }
        var icon = weatherIcon
        if (icon == null) {
            val stage = WeatherStage.getInstance()
            // Without the icon art the temperature shows alone.
            val atlas = stage.uiAtlas?.getTextures("weather_icons_large")
            // With no icon art yet, no view is made, and a later moment change tries again.
            if (atlas == null) {
                invalidate()
                return
            }
            icon = WeatherIconView(atlas)
            weatherIcon = icon
            weatherGroup.addChild(icon)
        }
        icon.setVisible(ok)
        if (ok) {
            icon.setWeather(momentModel.weather, momentModel.isNight)
        }
        invalidate()
    }

    /**
     * Runs when the task's label changes: the label's width may change, so it is centred again on
     * the page's width and kept 8 dp above the bar, as doLayout does, without a full layout.
     */
    private fun layoutLoadingText() {
        val stage = checkNotNull(stage)
        val density = stage.getUiManager().dpiScale
        val loadingTextX = floor(width.toFloat() / 2f - loadingText.width / 2f)
        val loadingTextY = floor(progressBar.getY() - 8 * density - loadingText.height)
        loadingText.setX(loadingTextX)
        loadingText.setY(loadingTextY)
    }

    /**
     * Shows the location title with its subtitle, or the translated title key while the location has no info.
     */
    private fun updateTitle() {
        val info = location.info
        if (info == null) {
            titleText.setText(Strings.get(titleKey))
            return
        }
        var s = info.formatTitleWithSubtitle()
        // A stub location gets an empty title, even though it has info.
        if (location.isStubLocation()) {
            s = ""
        }
        titleText.setText(s)
    }

    /**
     * Disposes in reverse order of construction: the moment model before the location it was built
     * on.
     */
    override fun doDispose() {
        momentModel.dispose()
        location.dispose()
        super.doDispose()
    }

    /**
     * The title is centred about 64 dp plus a margin above the page's vertical middle, but never
     * above the margin. Example with density 1, height 600 and a title 20 high: max(8, 300 - 20 -
     * 8 - 64) = 208. giftTop then tracks the bottom of what has been placed, so the temperature
     * and the 1.4-times icon stack below the title. The bar sits 15 dp above the bottom, half the
     * width wide starting at a quarter, with the loading label and then the brand line each 8 dp
     * above the one below.
     */
    override fun doLayout() {
        val stage = requireStage()
        val density = stage.getUiManager().dpiScale
        val weatherGroup = weatherGroup
        val temperatureText = temperatureText
        val margin = 8 * density
        val titleText = titleText
        val titleX = floor(width.toFloat() / 2f - titleText.width / 2f)
        titleText.setX(titleX)
        val titleY = max(margin, height / 2 - titleText.height - margin - 64 * density)
        titleText.setY(floor(titleY))
        var giftTop = titleY + titleText.height
        // In a lite build the weather group shows only when the stage is wider than it is tall;
        // other builds always show it.
        val visible = !BuildFlags.isLite ||
                stage.width > stage.height
        weatherGroup.setVisible(visible)
        if (weatherGroup.isVisible()) {
            // An empty temperature text (no location) takes no space, so the icon moves up under
            // the title.
            if (temperatureText.getText() != "") {
                val x = floor(width.toFloat() / 2f - temperatureText.width / 2f)
                temperatureText.setX(x)
                giftTop += margin
                val y = floor(giftTop)
                temperatureText.setY(y)
                giftTop += temperatureText.height
            }
            val iconView = weatherIcon
            if (iconView != null && iconView.isVisible()) {
                val s = 1.4f
                // Centred with the scaled width, since the 1.4 scale is applied after the position
                // is set.
                iconView.setX(floor(width.toFloat() / 2f - iconView.width * s / 2f))
                iconView.setY(floor(giftTop + margin))
                iconView.setScaleX(s)
                iconView.setScaleY(s)
                iconView.setAlpha(0.8f)
                giftTop += iconView.height * s
            }
        }
        val progressBar = progressBar
        progressBar.setX(width / 4f)
        val progressY = (height - 15 * density)
        progressBar.setY(progressY)
        progressBar.setSize(width / 2f, 8 * density)
        val loadingText = loadingText
        val loadingTextY = progressY - loadingText.height - 8 * density
        loadingText.setX(floor(width / 2f - loadingText.width / 2f))
        loadingText.setY(floor(loadingTextY))
        val brandText = brandText
        val brandY = loadingTextY - brandText.height - 8 * density
        brandText.setX(floor(width / 2f - brandText.width / 2f))
        brandText.setY(floor(brandY))
    }

    /**
     * Moves the progress and label listeners from the old task to the new one, then shows the new
     * task's progress and label at once, since no signal fires for the current values.
     */
    override fun onTaskChanged(task: Task2?, oldTask: Task2?) {
        if (oldTask != null) {
            oldTask.onProgressSignal?.remove(onProgress)
            oldTask.onLabelChangeSignal.remove(onLabelChange)
        }
        if (task != null) {
            task.onProgressSignal?.add(onProgress)
            task.onLabelChangeSignal.add(onLabelChange)
        }
        updateProgress()
        updateLoadingLabel()
        invalidate()
    }

    /**
     * Live astro tracking and the change listeners are on only while the page is shown; onHide
     * undoes each step.
     */
    override fun onShow() {
        invalidate()
        momentModel.astro.setLiveTracking(true)
        momentModel.onChange.add(onMomentChange)
        location.onChange.add(onLocationChange)
        val task = myScreen.getTask()
        if (task != null) {
            task.onProgressSignal.add(onProgress)
            task.onLabelChangeSignal.add(onLabelChange)
        }
        updateProgress()
        updateTitle()
        reflectWeather()
    }

    override fun onHide() {
        momentModel.onChange.remove(onMomentChange)
        location.onChange.remove(onLocationChange)
        momentModel.astro.setLiveTracking(false)
        val task = myScreen.getTask()
        if (task != null) {
            task.onProgressSignal.remove(onProgress)
            task.onLabelChangeSignal.remove(onLabelChange)
        }
    }

    private fun updateLoadingLabel() {
        val defaultLabel = Strings.get("Loading") + "..."
        val screen = myScreen
        // Before the screen has a task (the page is made early, e.g. to take the window's
        // callback), the default label shows.
        val task = screen.getTask()
        val label = task?.getLabel()
        loadingText.setText(label ?: defaultLabel)
    }

    /**
     * The bar is hidden when there is no task or the task's total is 0. Units above the total are
     * logged and clamped, so the bar shows at most 100: 12 of 10 units gives 100, 1 of 4 gives 25.
     */
    private fun updateProgress() {
        val screen = myScreen
        val task = screen.getTask()
        val hasProgress = task != null && task.getTotalUnits() != 0
        progressBar.setVisible(hasProgress)
        if (!hasProgress) return
        checkNotNull(task)
        var units = task.getUnits()
        if (units > task.getTotalUnits() && task.getTotalUnits() != -1) {
            Log2.i("units > totalUnits, units=$units, totalUnits=${task.getTotalUnits()}, task=$task")
            units = task.getTotalUnits().toFloat()
        }
        val value = units / task.getTotalUnits()
        progressBar.setProgress(value * 100)
    }

    fun resetLocation() {
        this.location.reset()
    }

    /**
     * When the selection finishes, the title and weather are read again for the new location.
     */
    fun selectLocation(id: String) {
        location.select(id, object : Callback2 {
            override fun run() {
                updateTitle()
                reflectWeather()
            }
        })
    }

    private var callback: Callback? = null

    /**
     * [callback] hears when the screen has finished a task and faded out, with whether the task
     * succeeded.
     */
    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    /**
     * Forwards the result to the callback if one is set, and does nothing otherwise.
     */
    fun notifyComplete(ok: Boolean) {
        callback?.onComplete(ok)
    }

    interface Callback {
        fun onComplete(value: Boolean)
    }
}
