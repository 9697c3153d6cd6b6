/*
 * Covers the stage's view with a coloured box that shows one current page, and fades its own alpha
 * in and out over a set time with a timer. Each fade takes two callbacks: an internal one that
 * runs when the fade ends, and the caller's one, which it passes the result to; a cancelled fade
 * reports false. The screen counts its task as finished only when the task is finished and the
 * current page is ready, and it signals each change of that state. The page is attached only while
 * the screen is visible and has a parent, and the screen resizes to the stage view while its
 * content is visible.
 */
package app.wait

import android.graphics.Typeface
import app.menu.FontStyle
import core.Clock
import timer.DelayTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.display.Box
import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.task.Task2
import settings.AppSettings
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationManager

class WaitScreen : Box() {

	private var task: Task2? = null
	private var weatherPage: WaitPage? = null
	lateinit var mediumFontStyle: FontStyle
	lateinit var largeFontStyle: FontStyle
	lateinit var temperatureFontStyle: FontStyle
	/**
	 * Last value of "task finished and page ready", so the signal fires only when it changes.
	 */
	private var taskFinished = false
	private var isFaded = false
	/**
	 * Internal callback run once when the current fade ends; doneCallback is the caller's
	 * callback, which it passes the result to.
	 */
	private var pendingCallback: Callback? = null
	private var doneCallback: Callback? = null
	lateinit var locationManager: LocationManager
	private var animating = false
	/**
	 * Clock time in ms at which the running fade began; fadeDuration is in seconds.
	 */
	private var animationStart = 0L
	private var startAlpha = 0f
	private var targetAlpha = 0f
	private var fadeDuration = 0.4f
	private var onFinishedChanged = Signal()
	var onContentVisibleChanged = Signal()
	var onAlphaChanged = Signal()
	private val background = ColorRect()
	private var ticker = DelayTimer(1)
	private var currentPage: Page? = null
	private val onFadeTick: EventListener<Event?>
	private val onStageResize: EventListener<Any?>
	private val onPageChange: EventListener<Any?>

	init {
		name = "WaitScreen"

		background.setColor(0x142637)
		background.name = "background"
		addChild(background)

		currentPage = null

		// Moves alpha linearly from startAlpha to targetAlpha. With fadeDuration 0.4, 200 ms in
		// gives delta 0.5, so a fade from 0 to 1 sets 0.5. Once delta passes 1 the target is set
		// exactly and the fade completes. A clock that moved backward restarts the fade from now,
		// so delta is never negative.
		onFadeTick = EventListener<Event?> {
			var now = Clock.now()
			if (now < animationStart) {
				animationStart = now
			}
			val delta = (now - animationStart) / (fadeDuration * 1000)
			var finished = false
			var value: Float

			if (delta > 1) {
				value = 1f
				finished = true
			} else {
				value = delta
			}
			value = startAlpha + (targetAlpha - startAlpha) * value
			setAlpha(value)
			if (finished) {
				completeFade()
			}
		}

		// Ignored while hidden; doContentVisible also removes this listener when the content
		// becomes hidden.
		onStageResize = EventListener<Any?> {
			if (!isVisible()) {
				return@EventListener
			}
			val stage = checkNotNull(stage)
			setSize(stage.getViewWidth(), stage.getViewHeight())

			apply()
		}

		onPageChange = EventListener<Any?> {
			updateTaskFinished()
		}
	}

	/**
	 * Clears the field before running, so each callback runs at most once and may start a new fade
	 * that sets its own.
	 */
	private fun invokeCallback(ok: Boolean) {
		val callback = pendingCallback
		pendingCallback = null
		callback?.run(ok)
	}

	/**
	 * Sizes the page before attaching it, so it lays out at the screen's size.
	 */
	private fun updatePageAttachment() {
		if (isDisposed) return
		val page = currentPage ?: return
		var okToAttach = isVisible && parent != null
		if (page.isAttached() == okToAttach) {
			return
		}

		if (!okToAttach) {
			page.detach()
			removeChild(page)
		}
		else {
			addChild(page)
			page.setSize(width, height)
			page.attach()
			invalidate()
		}
	}

	/**
	 * Throws when no task is set, so pages must not change their ready state before setTask.
	 */
	private fun updateTaskFinished() {
		val task = task ?: throw IllegalStateException("Required value was null.")
		var ok = task.isFinished
		val page = currentPage
		if (page != null) {
			ok = ok && page.isReady()
		}

		if (taskFinished == ok) return
		taskFinished = ok
		onFinishedChanged.dispatch(null)
	}

	/**
	 * Only a fade that was running reports false to its callback.
	 */
	private fun cancelFade() {
		if (animating) {
			ticker.stop()
			ticker.onTick.remove(onFadeTick)
			invokeCallback(false)
		}
		animating = false
	}

	private fun completeFade() {
		animating = false
		ticker.stop()
		ticker.onTick.remove(onFadeTick)
		invokeCallback(true)
	}

	private fun startFade(alpha: Float) {
		if (animating) {
			cancelFade()
		}

		// When alpha is already at the target, no timer runs and the callback gets true at once.
		if (getAlpha() == alpha) {
			invokeCallback(true)
			return
		}
		animationStart = Clock.now()
		startAlpha = getAlpha()
		targetAlpha = alpha
		animating = true
		ticker.onTick.add(onFadeTick)
		ticker.reset()
		ticker.start()
	}

	fun showImmediately() {
		setVisible(true)
		setAlpha(1.0f)
	}

	/**
	 * ensureDefaults must run first, because WaitPage's constructor reads the screen's font
	 * styles.
	 */
	fun getWeatherPage(): WaitPage {
		var result = weatherPage
		if (result == null) {
			ensureDefaults()
			result = WaitPage(this, locationManager)
			weatherPage = result
		}
		return result
	}

	/**
	 * Makes the weather page the screen's page, before a location is shown on it.
	 */
	fun prepare() {
		showPage(getWeatherPage())
	}

	/**
	 * Shows the location that is being selected on the weather page.
	 */
	fun showLocation(locationId: String) {
		getWeatherPage().selectLocation(locationId)
	}

	/**
	 * A screen that was not given its fonts or location manager takes plain ones: the default
	 * typeface at 16, 24 and 40 dp, and the app's location manager.
	 */
	private fun ensureDefaults() {
		val scale = AppSettings.getDpiScale()
		if (!this::mediumFontStyle.isInitialized) mediumFontStyle = FontStyle(Typeface.DEFAULT, (16 * scale).toInt())
		if (!this::largeFontStyle.isInitialized) largeFontStyle = FontStyle(Typeface.DEFAULT, (24 * scale).toInt())
		if (!this::temperatureFontStyle.isInitialized) temperatureFontStyle = FontStyle(Typeface.DEFAULT, (40 * scale).toInt())
		if (!this::locationManager.isInitialized) locationManager = YoModel.locationManager
	}

	fun setFadeDuration(value: Float) {
		fadeDuration = value
	}

	/**
	 * The old page stops feeding readiness changes and is taken off the screen before the new page
	 * is attached, if the screen is visible and has a parent.
	 */
	fun showPage(newPage: Page) {
		var page = currentPage
		if (page == newPage) return

		if (page != null) {
			page.getOnReadyChange().remove(onPageChange)
			if (page.isAttached()) {
				// if page is attached it means that this screen is attached
				page.detach()
				removeChild(page)
			}
		}

		newPage.getOnReadyChange().add(onPageChange)

		currentPage = newPage
		updatePageAttachment()
	}

	/**
	 * A null task is rejected unless the current task is also null. The finish listener moves to
	 * the new task, the page hears of the change with the old task, and the finished state is
	 * checked again at once.
	 */
	fun setTask(value: Task2?) {
		val current = this.task
		if (current == value) return
		checkNotNull(value)
		if (current != null) {
			current.onFinishSignal?.remove(onTaskFinish)
		}
		val oldTask = this.task
		this.task = value
		currentPage?.let { it.notifyTaskChanged(value, oldTask) }
		value.onFinishSignal.add(onTaskFinish)
		updateTaskFinished()
	}

	/**
	 * Follows renderer resizes only while the content is visible; on showing, the screen takes the
	 * view size and lays out at once.
	 */
	override fun doContentVisible(visible: Boolean) {
		val stage = stage
		if (stage != null) {
			if (visible) {
				stage.renderer.onResize.add(onStageResize)
				setSize(stage.getViewWidth(), stage.getViewHeight())
				invalidate()
				apply()
			} else {
				stage.renderer.onResize.remove(onStageResize)
			}
		}
		updatePageAttachment()

		onContentVisibleChanged.dispatch(null)
	}

	override fun doDispose() {
		// The current page is disposed here only when it has no parent.
		currentPage?.let {
			if (it.parent == null) {
				if (!it.isDisposed) {
					it.dispose()
				}
				currentPage = null
			}
		}
		weatherPage = null

		ticker.stop()

		super.doDispose()
	}

	override fun doLayout() {
		currentPage?.let { it.setSize(width, height) }
		background.setSize(width, height)
	}

	override fun doStageAdded() {
		super.doStageAdded()

		val visible = isContentVisible
		if (visible) {
			val stage = requireStage()
			setSize(stage.getViewWidth(), stage.getViewHeight())
		}
	}

	override fun getAlpha(): Float {
		return super.getAlpha()
	}

	fun fadeIn(callback: Callback?) {
		if (animating) {
			cancelFade()
		}

		doneCallback = callback
		pendingCallback = onShowComplete
		setVisible(true)
		startFade(1.0f)
	}

	/**
	 * isFaded is true for any alpha but 1, and onAlphaChanged fires only when that changes.
	 */
	override fun setAlpha(alpha: Float) {
		val faded = alpha != 1.0f
		if (isFaded != faded) {
			isFaded = faded
			onAlphaChanged.dispatch(null)
		}

		super.setAlpha(alpha)
	}

	/**
	 * With the renderer inactive no fade can play, so alpha jumps to 0 and the hide completes at
	 * once. This path throws when the screen is not on a stage.
	 */
	fun fadeOut(callback: Callback?) {
		if (animating) {
			cancelFade()
		}

		doneCallback = callback
		pendingCallback = onHideComplete
		val stage = stage ?: throw IllegalStateException("Required value was null.")
		if (!stage.getRenderer().isActive()) {
			setAlpha(0f)
		    invokeCallback(true)
			return
		}
		startFade(0f)
	}

	private val onShowComplete = object : Callback {
		override fun run(value: Boolean) {
			val e = doneCallback
			doneCallback = null
			e?.run(value)
		}
	}

	/**
	 * Hides the screen after calling the caller's callback, even when the fade was cancelled and
	 * the result is false.
	 */
	private val onHideComplete = object : Callback {
		override fun run(value: Boolean) {
			val e = doneCallback
			doneCallback = null
			e?.run(value)
			setVisible(false)
		}
	}

	fun getFadeDuration(): Float {
		return fadeDuration
	}

	fun peekWeatherPage(): WaitPage? {
		return weatherPage
	}

	fun getTask(): Task2? {
		return task
	}

	private val onTaskFinish = EventListener<Event?> { updateTaskFinished() }

	interface Callback {
		fun run(value: Boolean)
	}

	companion object
}
