/*
 * Shows a spinning ball badge while a fixed date window is open, and a countdown label shortly
 * before it opens. Tapping the ball opens FootballGame. A tooltip hint can be scheduled when the
 * badge joins the stage: the tick listener shows it once its time has passed, the after-layout
 * listener moves it to follow the ball or disposes it when the parent is hidden, and closing it
 * clears the popup. updateVisibility runs on start, on stage add and on each moment change, and it
 * dispatches onBadgeChange when the active flag flips so the badge bar can add or drop the badge.
 * doStageAdded and doStageRemoved add and remove the same listeners as a pair.
 */
package app.badges

import app.bridge.BuildFlags
import core.Clock
import app.menu.TextField
import app.menu.TextFieldFactory
import app.model.AppWindow
import settings.AppSettings
import timer.DelayTimer
import time.TimeUtils
import i18n.Strings
import app.weather.landscape.WeatherStage
import kotlin.math.PI
import kotlin.math.roundToInt
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.gl.display.DropShadow
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureBitmap
import tooltip.Tooltip
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.options.GameOptions
import yo.lib.mp.model.options.GeneralOptions

class FootballBadge(private val win: AppWindow) : Badge() {
    private val eventHandler = TapListener()
    private val tmpPoint = MutablePoint()
    private var popup: Tooltip? = null

    private val tapListener = object : TapListener.Handler2() {
        override fun handle(e: PixiEvent?) {
            onBallTapped()
        }
    }

    private val moment: MomentModel
    private val ball: TextureBitmap
    private val label: TextField
    /**
     * A quarter of a degree in radians, added to the ball's rotation on every delayTimer tick.
     */
    private val rotationSpeed = (PI / 180 * 0.25).toFloat()
    private val ballSize: Float
    private var startDate: Long
    private var endDate: Long
    private val delayTimer: DelayTimer

    /**
     * A value of -1 means no hint is pending. Any other value is the Clock time in milliseconds
     * after which the tick listener shows the tooltip.
     */
    private var nextShowTime: Long = -1
    /**
     * True while the event runs or during the countdown before it. isActive returns this flag, and
     * the badge bar uses it.
     */
    private var active = false

    init {
        val assets = WeatherStage.getInstance()
        val atlas = checkNotNull(assets.uiAtlas)
        moment = win.glModel.momentModel
        val uiManager = checkNotNull(win.glView.renderer.stage).uiManager
        val scale = uiManager.pixelRatio

        // Ball texture
        ball = TextureBitmap(atlas.getRegion("soccer-ball"))
        ball.name = "ball"
        // Centring the pivot makes the ball spin about its middle, and it makes ball.x and ball.y
        // refer to the ball's centre, which doLayout and updatePopupPosition rely on.
        ball.pivotX = ball.width / 2.0f
        ball.pivotY = ball.height / 2.0f
        isInteractive = true
        eventHandler.attach(this, tapListener)

        // This is only a starting size, because doLayout replaces it through setSize.
        contentWidth = 50 * scale
        contentHeight = contentWidth

        addChild(ball)

        // Label
        val fontStyle = uiManager.getRequiredController().mediumFontStyle
        val label = TextFieldFactory.create(fontStyle)
        label.setText("?")
        label.alignment = 0
        val colorTransform = DropShadow(color = 0x888888, alpha = 0.80f)
        colorTransform.offsetY = 2 * 1.0f
        colorTransform.offsetX = 2.0f
        label.setColorTransform(colorTransform)
        addChild(label)
        this.label = label

        addChild(this.label)

        // Scales the ball so its height matches the font size. For example, a font size of 24 with
        // a texture height of 96 gives a scale of 0.25.
        val scaleX: Float = fontStyle.size * 1.0f / ball.height
        ball.scaleX = scaleX
        ball.scaleY = scaleX

        // The width is read after scaling, so doLayout works from the scaled size.
        ballSize = ball.width

        delayTimer = DelayTimer(16)

        val builder = Clock.createCalendar()
        builder.set(1, 2022)
        builder.set(2, 10)
        builder.set(5, 21)
        startDate = builder.getTimeInMillis()

        builder.set(1, 2022)
        builder.set(2, 11)
        builder.set(5, 18)
        endDate = builder.getTimeInMillis()
    }

    private fun onBallTapped() {
        // Taps do nothing in the wallpaper and screen saver builds.
        if (BuildFlags.isWallpaper || BuildFlags.isScreenSaver) {
            return
        }
        // A tap cancels any hint that has not been shown yet and hides one that is already open.
        if (nextShowTime != -1L) {
            nextShowTime = -1
        }

        val p = popup
        if (p != null) {
            p.hide()
        }

        val gameController = win.gameController
        // A new game is started only when the game controller has no activity, so repeated taps do
        // not replace a running game.
        if (gameController.getActivity() == null) {
            gameController.setActivity(FootballGame(win))
        }
        Clock.getThreadController().post {
            GameOptions.Football.isSeen = true
        }
    }

    private val afterLayoutListener = object : EventListener<Any?> {
        private fun handleAfterLayout(e: Event?) {
            // Without a popup there is nothing to place. When the parent is hidden, the popup is
            // disposed instead of being moved.
            popup ?: return
            val parent = this@FootballBadge.parent as DisplayObjectContainer
            if (!parent.isVisible) {
                if (popup != null) {
                    popup!!.dispose()
                    popup = null
                    return
                }
            }

            updatePopupPosition()
        }
        override fun onEvent(e: Any?) {
            handleAfterLayout(e as Event?)
        }
    }

    private fun updatePopupPosition() {

        val layer = checkNotNull(win.glView.renderer.stage)
        // Because the pivot is the ball's centre, subtracting half its size gives the top-left
        // corner. The point is then converted to stage coordinates, because the tooltip is a child
        // of the stage.
        tmpPoint.set(ball.x - ball.width / 2, ball.y - ball.height / 2)
        var p = localToGlobal(tmpPoint, tmpPoint)
        p = layer.globalToLocal(p, p)
        val rect = Rect2(p.x, p.y, ball.width, ball.height)
        checkNotNull(popup).attachTo(rect)
    }

    private fun createPopup() {
        // Any earlier popup is disposed so that only one tooltip exists at a time.
        if (popup != null) {
            popup!!.dispose()
        }

        val t = Tooltip()
        popup = t
        t.setAlign(1)
        t.setMargin(0)
        t.setText(Strings.translate("Tap the ball to play"))
        t.setShowDelay(5000L)
        t.validate()
        val layer = checkNotNull(win.glView.renderer.stage)
        t.fontStyle = layer.uiManager.getRequiredController().smallFontStyle
        layer.addChild(t)
        // The tooltip is placed next to the ball before show is called. The close listener is
        // added once, for this tooltip only.
        updatePopupPosition()
        t.show()
        t.eventDispatcher.addOnce(popupClosedListener)
    }

    private val tickListener = object : EventListener<Event> {
        private fun handleTick(e: Event?) {
            ball.rotation = ball.rotation + rotationSpeed
            // nextShowTime is cleared before the check on visibility, so the hint gets only one
            // chance: if the badge is hidden at that moment, no popup is ever created.
            if (nextShowTime != -1L && Clock.currentTimeMillis() > nextShowTime) {
                nextShowTime = -1
                if (isVisible) {
                    createPopup()
                }
            }
        }
        override fun onEvent(e: Event) {
            handleTick(e)
        }
    }

    private val dayChangeListener = object : EventListener<rs.lib.mp.event.DeltaEvent> {
        private fun handleDayChange(e: Event?) {
            updateVisibility()
        }
        override fun onEvent(e: rs.lib.mp.event.DeltaEvent) {
            handleDayChange(e)
        }
    }

    private val popupClosedListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            val p = checkNotNull(popup)
            // Only dismiss reason 2 marks the game as seen. For every close reason the popup
            // reference is cleared so that a new one can be created.
            if (p.dismissReason == 2) {
                Clock.getThreadController().post {
                    GameOptions.Football.isSeen = true
                }
            }
            popup = null
        }

    }

    // The ball shows while the event runs and, with a countdown label, up to 3 days before it starts
    private fun updateVisibility() {
        val timeZone = moment.moment.timeZone
        val ts = TimeUtils.getLocalTime(timeZone)
        // For example, secondsToStart at 2 gives soon: the ball is at full alpha and the label
        // reads "2". secondsToStart at -5 with secondsToEnd at 10 gives active: the ball is dimmed
        // to 0.6 and the label is hidden.
        val secondsToStart = TimeUtils.difference(startDate, ts)
        val secondsToEnd = TimeUtils.difference(endDate, ts)
        val active = secondsToStart <= 0 && secondsToEnd >= 0
        val soon = secondsToStart > 0 && secondsToStart <= 3 * 1.0f

        // The old flag is kept so that the change event fires only when the combined
        // active-or-soon state actually changes.
        val wasActive = this.active
        this.active = active || soon
        ball.isVisible = soon || active
        if (ball.isVisible) {
            ball.alpha = 1f
        }

        if (active && ball.isVisible) {
            ball.alpha = 0.6f
        }


        label.isVisible = soon
        if (label.isVisible) {
            label.setText("" + secondsToStart)
        }
        invalidate()
        // The bar shows or hides the badge when the event comes or goes on a running screen.
        if (this.active != wasActive) onBadgeChange.dispatch(BadgeChangedEvent(this))
    }

    override fun doLayout() {
        val uiManager = checkNotNull(win.glView.renderer.stage).uiManager
        val scale = uiManager.pixelRatio
        // For example, with a scale of 2 and a ballSize of 20, the margin is 8, ball.x is 26 (the
        // ball's centre), ball.y is 10 and label.x is 44. Every position is rounded to whole
        // pixels.
        val margin = 4 * scale
        ball.x = (8 * scale + ballSize / 2).roundToInt().toFloat()
        ball.y = (ballSize / 2).roundToInt().toFloat()
        label.x = (ball.x + ballSize / 2 + margin).roundToInt().toFloat()
        label.y = (ball.y - label.height / 2).roundToInt().toFloat()
        // The width covers the ball, two margins and the label.
        setSize(ballSize + 2 * margin + label.width, ballSize + margin)
    }

    override fun doStageAdded() {
        moment.onChange.add(dayChangeListener)
        delayTimer.onTick.add(tickListener)
        delayTimer.start()
        updateVisibility()
        // && binds tighter than ||, so the hint is scheduled one second later in debug builds, or
        // when the game is unseen and tutorials are complete.
        if (BuildFlags.isDebug || !GameOptions.Football.isSeen && GeneralOptions.areTutorialsComplete) {
            nextShowTime = Clock.currentTimeMillis() + 1000
        }
        val stage = checkNotNull(win.glView.renderer.stage)
        stage.layoutChanged.add(afterLayoutListener)
    }

    override fun start() {
        updateVisibility()
    }

    override fun isActive(): Boolean = active

    override fun doStageRemoved() {
        // Safe calls are used because the stage may already be null by this point.
        win.glView.renderer.stage?.layoutChanged?.remove(afterLayoutListener)
        moment.onChange.remove(dayChangeListener)
        delayTimer.onTick.remove(tickListener)
        delayTimer.stop()
    }

    override fun doDispose() {
        // The tap handler is detached and any open tooltip is disposed, since the tooltip lives on
        // the stage and not under this badge.
        eventHandler.detach()
        if (popup != null) {
            popup!!.dispose()
            popup = null
        }
        super.doDispose()
    }

}
