/*
 * Drives a status strip for one moment model. It shows one of these: an "updating" message, an
 * error, "no weather", an expiry notice, or the last update time. Around that it manages a reload
 * button, a details line and a station "Change" button. While on stage it listens to model deltas,
 * weather task start and finish, connectivity, a one-second ticker and pointer events; each ends
 * in `refreshView`, which rebuilds every control from the model. Listeners firing on other threads
 * move their work onto the panel thread with `runSync` or `runLater`. Only one weather task is
 * tracked at a time, and its listeners are detached on finish or on stage removal.
 */
package app.weather.panel

import app.config.ConnectivityMonitor
import app.config.RenderFlag
import app.bridge.BuildFlags
import core.Clock
import app.bridge.ErrorReporter
import app.layout.ContainerLayout
import app.layout.HorizontalLayout
import app.layout2.ButtonControl
import app.layout2.Pressable
import app.layout2.SkinRegistry
import i18n.Strings
import timer.DelayTimer
import app.weather.landscape.WeatherStage
import rs.lib.mp.RsError
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.task.TaskBase
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskReference
import tooltip.LabelControl
import app.layout.LayoutContainer
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.location.moment.MomentModelDelta
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherUtil

/**
 * The root is a padded layout container; child controls are built in `doInit` and listeners are
 * attached in `doStageAdded`.
 */
class WeatherStatePanel(private val momentModel: MomentModel) : LabelControl(LayoutContainer(Companion.createLayout())) {
	private var compact = false
	private lateinit var labelButton: ButtonControl
	private lateinit var reloadButton: ButtonControl
	private lateinit var detailsButton: ButtonControl
	private lateinit var changeButton: ButtonControl
	private lateinit var horizontalContainer: LayoutContainer
	/**
	 * Set on task finish from `isManualLoadPending`.
	 */
	private var manualLoad = false
	private lateinit var pencilIcon: TextureBitmap
	private lateinit var smallPencilIcon: TextureBitmap
	/**
	 * This is true from acceptance of a new task until it finishes. It wins over every other
	 * message in `refreshView` and hides the reload button.
	 */
	private var updating = false

	/**
	 * Taken from [RenderFlag] when a weather task finishes; while set, the "expired" message is not shown.
	 */
	private var skipExpiredCheck = false
	/**
	 * Cached connectivity, refreshed on stage add and on every connectivity event.
	 */
	private var hasConnection = false
	/**
	 * This holds the error seen by the last `refreshView`; `onPressUp` reads it to decide whether
	 * a press requests a reload.
	 */
	var lastError: RsError? = null
		private set
	private var currentWeatherTask: TaskBase? = null
	@JvmField
	var onSettingsChange = Signal()
	@JvmField
	var onReloadRequest = Signal()
	@JvmField
	var reloadEnabled: Boolean = true

	init {
		name = "weatherStatePanel"
	}

	/**
	 * Started only after a manual load finishes. While it is active, `refreshView` shows errors
	 * and update times that are otherwise suppressed. Its tick triggers a final refresh.
	 */
	private val updateTicker = DelayTimer(1000L, 1)

	init {
		// The panel starts hidden and transparent; `refreshView` fades it in once there is a
		// message to show.
		isVisible = false
		alpha = 0f
	}

	/**
	 * Subscribed to connectivity events. It reads the state on the firing thread and applies it on
	 * the panel thread.
	 */
	private val onLocaleChange: EventListener<Any> = object : EventListener<Any> {
		override fun onEvent(value: Any?) {
			val connected = ConnectivityMonitor.isConnected
			threadController.runSync {
				hasConnection = connected
				refreshView()
			}
		}
	}
	private val onReloadPressed: EventListener<Event> = object : EventListener<Event> {
		override fun onEvent(value: Event?) {
			// Runs on the Clock thread, because the weather reload is started from there.
			Clock.threadController.runAsync {
				momentModel.location.weather.reload(true)
			}
		}
	}
	private val onMomentDelta = object : EventListener<DeltaEvent> {
		override fun onEvent(value: DeltaEvent?) {
			val delta = (value as DeltaEvent).value as MomentModelDelta
			// Only deltas that flag the whole model or its weather cause a refresh.
			if (delta.all || delta.weather) {
				refreshView()
			}
		}
	}
	private val onNewWeatherTask: EventListener<Event> = object : EventListener<Event> {
		override fun onEvent(value: Event?) {
			// Must run on the Clock thread, the same one that attaches task listeners in
			// `doStageAdded`.
			Clock.threadController.checkThread()
			if (currentWeatherTask != null) {
				// An already tracked task is only reported and is then replaced.
				ErrorReporter.report(IllegalStateException("myCurrentWeatherTask is not null"))
			}
			val task = (value as TaskEvent).task as TaskBase
			if (task.isFinished) return
			currentWeatherTask = task
			task.onProgressSignal.add(onTaskProgress)
			task.onFinishSignal.add(onTaskFinished)
			// `updating` is set on the panel thread, so `refreshView` reads it consistently.
			threadController.runLater {
				updating = true
				refreshView()
			}
		}
	}
	private val onTaskFinished: EventListener<Event> = object : EventListener<Event> {
		override fun onEvent(value: Event?) {
			// A finish event with no tracked task throws.
			val task: TaskBase = currentWeatherTask ?: throw NullPointerException("myCurrentWeatherTask is null")
			currentWeatherTask?.let {
				// Inside this object, `this` is `onTaskFinished` itself.
				it.onFinishSignal.remove(this)
				it.onProgressSignal.remove(onTaskProgress)
			}
			currentWeatherTask = null
			val manualLoadPending = isManualLoadPending(task)
			// Read on the finishing thread and applied inside runLater, so the queued refresh
			// sees the new value.
			val skipExpired = RenderFlag.isEnabled
			threadController.runLater {
				updating = false
				manualLoad = manualLoadPending
				skipExpiredCheck = skipExpired
				if (manualLoadPending) {
					// Only manual loads start the ticker, so error and update-time text appear
					// only after a reload the user asked for.
					updateTicker.start()
				}
				refreshView()
			}
		}
	}

	/**
	 * Does nothing; it is attached and removed together with `onTaskFinished`.
	 */
	private val onTaskProgress = EmptyListener()

	private val onTick: EventListener<Event> = object : EventListener<Event> {
		override fun onEvent(value: Event?) {
			refreshView()
		}
	}

	/**
	 * Whether any weather load in the task tree was requested manually.
	 */
	private fun isManualLoadPending(task: TaskBase): Boolean {
		// Walks the whole tree and unwraps TaskReference to its target. A WeatherLoadTask answers
		// with `request.manual`, and any other child is cast to TaskBase and searched recursively.
		// For example, a root holding a reference to a group with loads (manual=false,
		// manual=true) gives true. The loop does not stop early, and a child that is not a
		// TaskBase throws ClassCastException.
		val children = task.children
		val count = children.size
		var manualLoadPending = false
		for (i in 0 until count) {
			var child: Any = children[i]
			if (child is TaskReference) {
				child = child.target ?: throw NullPointerException("task.target is null")
			}
			val manual: Boolean
			manual = if (child is WeatherLoadTask) {
				child.request.manual
			} else {
				isManualLoadPending(child as TaskBase)
			}
			if (manual) {
				manualLoadPending = true
			}
		}
		return manualLoadPending
	}

	private val onMotionEvent: EventListener<PixiEvent> = object : EventListener<PixiEvent> {
		override fun onEvent(value: PixiEvent?) {
			val motion = value as PixiEvent
			// Every motion event is marked handled, so the panel takes all pointer input that
			// reaches it.
			motion.handled = true
			if (motion.isPress) {
				onPressDown(motion)
			} else if (motion.isMove) {
				// A move does not clear `isPressed`; it only redraws the pressed look using the
				// current hit state.
				onPressCancel()
			} else if (motion.isRelease) {
				onPressUp(motion)
			}
		}
	}

	private fun onPressDown(event: PixiEvent) {
		if (event.consumed) {
			return
		}
		isPressed = true
	}

	private fun onPressUp(e: PixiEvent) {
		// A press counts only if it started here, ends over the panel and was not consumed. The
		// Change button takes precedence over a reload request.
		if (isPressed && isHit && !e.consumed) {
			if (changeButton.isVisible) {
				onSettingsChange.dispatch("currentSettings")
			} else if (lastError != null) {
				onReloadRequest.dispatch(null)
			}
		}
		isPressed = false
	}

	private fun onPressCancel() {
		updatePressState()
	}

	private fun updatePressState() {
		// The pressed look is shown only while pressed and hit. The refresh at the end lets debug
		// builds show the message while pressed.
		val isDown = isPressed && isHit
		if (displayObject is Pressable) {
			val skin = displayObject as Pressable
			skin.isPressed = isDown
		}
		refreshView()
	}

	fun resetPressed() {
		isPressed = false
	}

	override fun doDispose() {
		updateTicker.dispose()
		super.doDispose()
	}

	override fun doInit() {
		// This needs a stage and a loaded texture atlas, or it throws.
		val uiManager = stage?.uiManager ?: throw NullPointerException("stage is null")
		val skin = uiManager.controller as SkinRegistry
		val atlas = checkNotNull(WeatherStage.instance.textureAtlas)
		pencilIcon = atlas.requireFrame("pencil")
		val pencilScale = 1f
		pencilIcon.scaleX = pencilScale
		pencilIcon.scaleY = pencilScale
		// A second bitmap of the same frame at 0.8 scale, which `setCompact` uses for the details
		// button, while `pencilIcon` goes on the Change button.
		smallPencilIcon = atlas.requireFrame("pencil")
		val smallPencilScale = 0.8f
		smallPencilIcon.scaleX = smallPencilScale
		smallPencilIcon.scaleY = smallPencilScale

		val horizontalLayout = HorizontalLayout()
		horizontalLayout.orientation = 2
		horizontalContainer = LayoutContainer(horizontalLayout)
		horizontalContainer.isAutoLayout = true
		val layoutControl = layoutControl ?: throw IllegalStateException("Required value was null.")
		layoutControl.addChild(horizontalContainer)
		val controlContainer = layoutControl
		val uiRatio = uiManager.pixelRatio
		labelButton = ButtonControl()
		val labelControl = labelButton
		labelControl.clickable = true
		labelControl.name = "yo-transparent-button"
		labelControl.bindProperty("alpha")
		labelControl.bindColorProperty("color")
		labelControl.applyLayout()
		labelControl.textField.text = ""
		val labelField = labelControl.textField
		// 300 px scaled by the pixel ratio, so a ratio of 2 gives 600. The details text uses it
		// too.
		val maxLabelWidth = (300 * uiRatio).toFloat()
		labelField.maxWidth = maxLabelWidth
		// The label takes no input itself; presses are handled by the panel's own motion listener.
		labelControl.isInteractive = false
		horizontalContainer.addChild(labelControl)
		labelControl.validate()
		reloadButton = ButtonControl()
		val reloadControl = reloadButton
		reloadControl.clickable = true
		reloadControl.bindProperty("alpha")
		reloadControl.bindColorProperty("color")
		reloadControl.name = "yo-transparent-button"
		reloadControl.pressSignal.add(onReloadPressed)
		reloadControl.icon = atlas.requireFrame("reload")
		val reloadPivot = (0 * uiRatio).toFloat()
		reloadControl.pivotX = reloadPivot
		reloadControl.pivotY = reloadPivot
		// A minimum tap size of 44 px times the pixel ratio, so a ratio of 1.5 gives 66.
		val buttonSize = (44 * uiRatio).toFloat()
		reloadControl.minWidth = buttonSize
		reloadControl.minHeight = buttonSize
		horizontalContainer.addChild(reloadControl)

		changeButton = ButtonControl()
		val changeControl = changeButton
		changeControl.clickable = true
		changeControl.name = "yo-transparent-button"
		changeControl.bindProperty("alpha")
		changeControl.bindColorProperty("color")
		changeControl.applyLayout()
		// Change and details start transparent and hidden; `refreshView` decides when they appear.
		changeControl.setBaseAlpha(0f)
		changeControl.setWidthHint(0f)
		changeControl.textField.text = Strings.translate("Change")
		changeControl.icon = pencilIcon
		changeControl.setLayer(2)
		changeControl.isInteractive = false
		changeControl.validate()
		// This is added to the outer container, not to the row that holds the label and reload
		// button.
		controlContainer.addChild(changeControl)
		changeControl.isVisible = false

		detailsButton = ButtonControl()
		val detailsControl = detailsButton
		detailsControl.name = "yo-transparent-button"
		detailsControl.clickable = true
		detailsControl.bindProperty("alpha")
		detailsControl.bindColorProperty("color")
		detailsControl.applyLayout()
		detailsControl.setBaseAlpha(0f)
		detailsControl.setWidthHint(0f)
		detailsControl.textField.setStyle(skin.defaultStyle)
		detailsControl.textField.maxWidth = maxLabelWidth
		detailsControl.isInteractive = false
		detailsControl.setLayer(1)
		detailsControl.isVisible = false
		detailsControl.validate()
		controlContainer.addChild(detailsControl)

	}

	override fun doStageAdded() {
		super.doStageAdded()
		threadController.checkThread()
		val uiManager = stage?.uiManager ?: throw NullPointerException("stage is null")
		val uiRatio = uiManager.pixelRatio
		val horizontalLayout: HorizontalLayout = horizontalContainer.layout as HorizontalLayout
		horizontalLayout.spacing = (10 * uiRatio).toFloat()
		// The model listeners are attached on the panel thread, while connectivity and the running
		// task are attached on the Clock thread below.
		updateTicker.tickSignal.add(onTick)
		onMotion.add(onMotionEvent)
		momentModel.onChange.add(onMomentDelta)
		momentModel.location.weather.onNewTask.add(onNewWeatherTask)
		Clock.threadController.runSync {
			// If the panel was disposed before this ran, nothing is subscribed, so nothing is left
			// attached.
			if (isDisposed) return@runSync
			val monitor = ConnectivityMonitor
			hasConnection = monitor.isConnected
			monitor.connectivityEvent.add(onLocaleChange)
			// This picks up a task that is already in flight, so `updating` is right even if its
			// start was missed.
			currentWeatherTask = momentModel.location.weather.weatherTask
			currentWeatherTask?.let {
				it.onFinishSignal.add(onTaskFinished)
				it.onProgressSignal.add(onTaskProgress)
			}
			threadController.runLater {
				updating = currentWeatherTask != null
				refreshView()
			}
		}
		// An immediate refresh with the state known so far; the queued `runLater` refresh corrects
		// `updating`.
		refreshView()
	}

	override fun doStageRemoved() {
		// This mirrors `doStageAdded`: connectivity and the task are released on the Clock thread,
		// and the other listeners here.
		Clock.threadController.runSync {
			ConnectivityMonitor.connectivityEvent.remove(onLocaleChange)
			currentWeatherTask?.let {
				it.onFinishSignal.remove(onTaskFinished)
				it.onProgressSignal.remove(onTaskProgress)
				currentWeatherTask = null
			}
		}
		momentModel.onChange.remove(onMomentDelta)
		momentModel.location.weather.onNewTask.remove(onNewWeatherTask)
		updateTicker.tickSignal.remove(onTick)
		onMotion.remove(onMotionEvent)
		super.doStageRemoved()
	}

	override var isPressed: Boolean
		get() = super.isPressed
		set(value) {
			// Only real changes reach `updatePressState` and so trigger a redraw.
			if (super.isPressed == value) {
				return
			}
			super.isPressed = value
			updatePressState()
		}

	fun setCompact(value: Boolean) {
		if (compact == value) {
			return
		}
		compact = value
		// Compact mode also makes the panel interactive. Before initialization, only these flags
		// change.
		isInteractive = value
		if (isInitialized()) {
			detailsButton.icon = if (value) smallPencilIcon else null
		}
	}

	fun refreshView() {
		threadController.checkThread()
		val momentModel = momentModel
		val weather = momentModel.weather
		val info = momentModel.location.resolveCityInfo()
		var isCurrentSource = false
		var error = weather.error
		var expired = weather.isExpired
		if (weather.isSubstituted) {
			val original = weather.originalWeather
			isCurrentSource = original.source == "current"
			error = original.error
			expired = original.isExpired
		} else if (weather.source == "current") {
			isCurrentSource = true
		}
		// A station is known only for the "current" source. It falls back to the station in the
		// server info.
		val station = if (isCurrentSource) info?.stationInfo ?: info?.serverInfo?.stationInfo else null
		// True for a personal station that is online and has an error or is expired. It switches
		// the expiry text to "Station is out of order" and can show the Change button.
		val isMaybeExpired = station != null && station.isPws && hasConnection && (error != null || expired)
		// Reload is offered only when idle, erroring, online and enabled, and the error is not
		// "internetAccessLocked".
		reloadButton.isVisible = (!updating
				&& error != null
				&& hasConnection
				&& reloadEnabled
				&& error.id != "internetAccessLocked")
		horizontalContainer.invalidateAll()
		lastError = error
		val errorMessage = if (error != null) Strings.translate(error.userMessage ?: "Update error") else null
		val isLive = momentModel.moment.isLive()
		val labelField = checkNotNull(labelButton.textFieldOrNull)
		val isMessageShown: Boolean
		val isErrorShows: Boolean
		val isExpiredShown: Boolean
		// The branches are checked in priority order: updating, error while the ticker runs, no
		// weather, expired, otherwise. For example, an error with the ticker stopped and fresh
		// weather falls to the last branch and shows nothing.
		when {
			updating -> {
				labelField.text = Strings.translate("Updating weather") + "..."
				labelButton.icon = null
				isMessageShown = true
				isErrorShows = false
				isExpiredShown = false
			}
			error != null && reloadEnabled && error.id != "internetAccessLocked" && updateTicker.isActive -> {
				labelField.text = Strings.translate(errorMessage ?: "Update error")
				isMessageShown = true
				isErrorShows = true
				isExpiredShown = false
			}
			!weather.have -> {
				var message = Strings.translate("No weather")
				// Offline, the "No weather" text is replaced by "No connection".
				if (!hasConnection) {
					message = Strings.translate("No connection")
				}
				labelField.text = message
				isMessageShown = true
				isErrorShows = false
				isExpiredShown = false
			}
			// `skipExpiredCheck` comes from RenderFlag at the last task finish, so expiry is
			// suppressed while it was set.
			expired && reloadEnabled && !skipExpiredCheck -> {
				var expiredMessage: String = Strings.translate("Weather expired")
				if (weather.isSubstituted) {
					expiredMessage = Strings.translate("Forecast displayed")
				}
				if (isMaybeExpired) {
					expiredMessage = Strings.translate("Station is out of order")
				}
				labelField.text = expiredMessage
				isMessageShown = true
				isErrorShows = false
				isExpiredShown = true
			}
			else -> {
				// With the ticker stopped the label text is left unchanged and is shown only in
				// debug builds while pressed.
				if (!updateTicker.isActive) {
					isMessageShown = if (BuildFlags.debug) isPressed else false
				} else {
					labelField.text = WeatherUtil.formatUpdateTime(weather, isLive)
					isMessageShown = true
				}
				isErrorShows = false
				isExpiredShown = false
			}
		}
		labelButton.isVisible = true
		// Change appears only for a failing or expired personal station when its error or expiry
		// text is on screen.
		changeButton.isVisible = isMaybeExpired && (isErrorShows || isExpiredShown)
		if (changeButton.isVisible) {
			if (station != null) {
				changeButton.setLabel(station.name)
			} else {
				changeButton.setLabel(Strings.translate("Change"))
			}
		}
		// With nothing to show and the panel already hidden, details and fading are skipped.
		if (!isMessageShown && !isVisible) {
			return
		}
		// This is false only while updating with no error and no connection.
		val isDetailsShown = !updating || error != null || hasConnection
		if (detailsButton.isVisible != isDetailsShown) {
			detailsButton.isVisible = isDetailsShown
			checkNotNull(layoutControl).invalidate()
			invalidate()
		}
		if (isDetailsShown) {
			var details: String = ""
			// For example, a non-personal station with simpleId "X1" and name "Main" gives the
			// translated "Airport" followed by "X1 - Main".
			if (weather.source == "current" && station != null && station.name != null) {
				details = station.name ?: ""
				if (station.name != null) {
					if (station.simpleId != null && station.simpleId != station.name) {
						details = station.simpleId + " - " + station.name
					}
					if (!station.isPws) {
						details = Strings.translate("Airport") + " " + details
					}
				}
			}
			// The observation time is added only under the expiry message; for substituted weather
			// it comes from the original.
			if (station != null && isExpiredShown) {
				var updateTime = weather.updateTime.value
				if (weather.isSubstituted) {
					updateTime = weather.originalWeather.updateTime
				}
				details = (details
						+ "\n"
						+ Strings.translate("Observed")
						+ " "
						+ WeatherUtil.formatUpdateTimeWhen(updateTime))
			}
			// Offline with weather present, "No connection" replaces any station details.
			if (!hasConnection && weather.have) {
				details = Strings.translate("No connection")
			}
			detailsButton.textField.text = details
			// Empty text hides the details button even when `isDetailsShown` is true.
			detailsButton.isVisible = details != ""
			detailsButton.invalidate()
			invalidate()
		}
		// The alpha is reset so the fade-in starts from fully transparent.
		if (isMessageShown && !isVisible) {
			alpha = 0f
		}
		fadeTo(if (isMessageShown) 1f else 0f)
		invalidate()
		labelButton.invalidate()
		horizontalContainer.invalidate()
		validate()
	}

	companion object {
		/**
		 * This lives in the companion because the constructor's superclass call needs the layout
		 * before the instance exists.
		 */
		private fun createLayout(): ContainerLayout {
			val containerLayout = ContainerLayout()
			containerLayout.setPadding(5)
			return containerLayout
		}
	}

	/** Listener that ignores every event. */
	class EmptyListener : EventListener<Event?> {
		override fun onEvent(e: Event?) {}
	}
}
