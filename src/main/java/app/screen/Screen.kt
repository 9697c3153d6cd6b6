/*
 * Screen is an abstract display box that stacks an animated landscape under a HUD and keeps the
 * two in step. initialize must run once, before anything else. It builds the HUD, the landscape
 * host and window, and the colour-scheme and debug controllers, and registers the listeners that
 * doBeforeChildrenDispose later removes. Size, landscape and view changes call invalidate or
 * recompute the HUD conflict limit, and each doLayout ends by dispatching onAfterLayout. A swipe
 * runs startSwipe, then onSwipeProgress, then finishSwipe, which share the swipe fields. Floating
 * messages are counted so that changeEvent fires when the screen gains its first message or loses
 * its last.
 */
package app.screen

import animator.PropertyAnimator
import app.alarm.AlarmPromptController
import app.badges.BadgeBar
import app.bridge.ErrorReporter
import log.Log2
import core.Clock
import app.landscape.crumb.CrumbControl
import landscape2.LandscapeContext
import app.landscape.widget.FloatingMessage
import app.landscape.widget.GradientCoverDrawable
import app.landscape.widget.PullRefreshController
import app.landscape.widget.SymbolEmitter
import app.layout2.Control
import app.layout2.PanelControl
import app.layout2.SelectionState
import app.feature.LandscapeTrialFeature
import app.model.AppWindow
import app.model.LandscapeWindow
import app.model.PreloadTask
import settings.AppSettings
import app.task2.RunnableTask
import app.tooltip.ButtonBar
import app.weather.landscape.WeatherStage
import app.tween.props.PropertyTweens
import app.uischeme.UiSchemeController
import screen.BottomControl
import screen.ContentLayout
import screen.HeaderControl
import screen.MenuControl
import screen.MomentBar
import screen.NavControl
import kotlin.math.max
import kotlin.math.min
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.display.Box
import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.TextureBitmap
import tooltip.ChildLayoutContainer
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeHost
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.options.UiOptions

/**
 * Subclasses fill in doInitialize, doUpdate and updateVisibility. Most lateinit fields are set by
 * initialize or by a subclass, and reading one before it is assigned throws
 * UninitializedPropertyAccessException.
 */
abstract class Screen(val win: AppWindow) : Box() {
    @JvmField
    val changeEvent = Signal()

    /** Dispatched after each layout pass of the screen, when its children stand in place. */
    val onAfterLayout = Signal<Event?>()
    /**
     * Starting at NaN makes the first setTopOffsetTween call go through, since NaN equals no
     * float, not even NaN.
     */
    private var lastHeight = Float.NaN
    @JvmField
    protected var background = ColorRect()
    /**
     * Reused scratch point for the horizon conversion in createMessage.
     */
    private val tempPoint = MutablePoint()

    init {
        background.setColor(0)
    }

    private val invalidateListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            invalidate()
        }
    }

    // Moves the view listener over to the new landscape when the host switches landscapes
    private val landscapeListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            if (currentLandscape !== landscape) {
                currentLandscape?.viewSignal?.remove(timeChangeListener)
                currentLandscape = landscape
                landscape.viewSignal.add(timeChangeListener)
            }
            updateHudConflictPosition()
        }
    }

    /**
     * Attached to whichever landscape is current, so a change of view moves the HUD conflict
     * limit.
     */
    private val timeChangeListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateHudConflictPosition()
        }
    }

    /**
     * Posting defers the invalidate to the main thread's queue instead of running it inside the
     * dispatching call.
     */
    protected var actionsListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            Clock.mainThread().post { invalidate() }
        }
    }
        private set

    @JvmField
    protected var game: RunnableTask? = null
    var contentPanel: WeatherScreen? = null
        protected set
    lateinit var hud: Hud
        protected set
    lateinit var nanoMonitor: PanelControl
    lateinit var debugPanelController: DebugPanelController
        protected set
    lateinit var eventBox: BadgeBar
    lateinit var landscapeHost: LandscapeHost
    lateinit var landscapeController: LandscapeWindow
    lateinit var timeBarController: TimeBarController
        protected set
    private var directionIndicator: GradientCoverDrawable? = null
    protected var weatherStage: WeatherStage? = null
    protected lateinit var timeBarContainer: DisplayObjectContainer
    protected lateinit var uiSchemeController: UiSchemeController
    var topBar = TwoToneButtonControl()
    lateinit var header: ButtonBar
        protected set
    lateinit var timeIndicatorController: TimeIndicatorController
        protected set
    protected lateinit var copyrightBar: CrumbControl
    var topOffset: Float = 0f
    @JvmField
    var edgeMargin: Float = 0f
    @JvmField
    var controlGap: Float = 0f
    protected var loaded: Boolean = false
        private set
    /**
     * Built on the first setTopOffsetTween call and reused after that.
     */
    private var heightTween: PropertyAnimator? = null
    /**
     * The swipe value at startSwipe; onSwipeProgress measures the inspector's movement from it.
     */
    private var swipeStartValue = 0f
    /**
     * True only between a startSwipe that decided to drive the inspector folder and the matching
     * finishSwipe.
     */
    private var inspectorPending = false
    private var inspectorStartValue = 0f
    lateinit var refreshSwitchController: PullRefreshController
        protected set
    var reportWeatherButton: ReportWeatherButton? = null
        protected set
    lateinit var radarButton: RadarButton
    lateinit var landscapeButton: LandscapeButton
    lateinit var actionsContainer: ChildLayoutContainer
        protected set
    lateinit var forecastPanelController: ForecastPanelController
        protected set
    lateinit var infoFlowController: InfoFlowController
        protected set
    lateinit var alarmPromptController: AlarmPromptController
        protected set
    lateinit var restoreLandscapeViewButtonController: LandscapeRestoreController
        protected set
    lateinit var inspectorFolderController: InspectorFolderController
        protected set
    lateinit var precipitationChanceController: PrecipitationChanceController
        protected set
    lateinit var liveButtonController: LiveButtonController
        protected set
    /**
     * Holds the Y limit that updateHudConflictPosition computes, or -1 when the landscape declares
     * no conflict level.
     */
    lateinit var hudReadConflict: SelectionState
        private set
    private var currentLandscape: Landscape? = null
    private var messageCount = 0
    /**
     * Starts at 0; setViewMode refreshes the dependent controllers whenever it changes.
     */
    private var viewMode = 0

    protected open fun updateVisibility() {
    }

    // The tablet (TV) screen's parts, which its doInitialize makes and its doLayout places on the
    // root panel (the HUD); the phone screen uses none of them.
    var spacingX = 0f
    var spacingY = 0f
    lateinit var headerControl: HeaderControl
    lateinit var menuControl: MenuControl
    lateinit var contentLayout: ContentLayout
    lateinit var bottomControl: BottomControl
    lateinit var momentBar: MomentBar
    lateinit var navControl: NavControl
    lateinit var statusBar: AppStatusPanel
    lateinit var overlayContainer: DisplayObjectContainer
    var tintControl: TintControl? = null
    val contentArea: ContentLayout
        get() = contentLayout
    val rootPanel: Hud
        get() = hud
    val badges: BadgeBar
        get() = eventBox
    val theme: UiSchemeController
        get() = uiSchemeController
    val labels = ScreenLabels()
    val dividers = Dividers()
    /**
     * A separate instance from timeIndicatorController, built on first read.
     */
    val clock by lazy { TimeIndicatorController(this) }
    val backgroundLayer = BackgroundLayer()
    /**
     * Built on first read, and separate from the infoFlowController field.
     */
    val infoPanel by lazy { InfoFlowController(this) }
    val hints = Hints()
    private val pager = Pager()
    /**
     * Both listeners just request a new layout when they fire.
     */
    protected val labelListener = EventListener<Any?> { invalidate() }
    protected val tintListener = EventListener<Any?> { invalidate() }

    fun getPager(): Pager = pager

    /** The screen's controls: the tint bar among them. */
    fun getControls(): Screen = this

    /** Where the HUD stands while hidden (above the top edge); at the top while shown. */
    fun setHudHiddenY(value: Float) {
        // The given value is used only while UiOptions.hud is not visible. For example, a hidden
        // HUD with value -120 sits at y -120, while a visible one stays at 0 whatever the value.
        hud.y = if (UiOptions.hud.isVisible) 0f else value
    }

    /** Makes the screen's parts, once the screen is on the stage. */
    protected open fun doInitialize() {
    }

    /** The HUD's slide between hidden (0) and shown (1). */
    protected open fun doUpdate(progress: Float) {
    }

    override fun doInit() {
        doInitialize()
    }

    /**
     * Registered on win.onBack by initialize; the Boolean returned by the back handler becomes the
     * event's consumed flag.
     */
    private fun consumeIfNeeded(event: Event?) {
        val consumed = win.appModel.backHandler.invoke()
        event as Event
        event.consumed = consumed
    }

    private fun invalidateOnEvent(value: Any?) {
        invalidate()
    }

    /**
     * The message starts at topOffset, or 20% of the way from topOffset down to the horizon when
     * the horizon lies below it. For example, with topOffset 100 and horizon 600 it starts at 100
     * + 500 * 0.2 = 200. If the horizon is NaN or above topOffset, it starts at topOffset.
     */
    private fun createMessage(text: String): FloatingMessage {
        val uiManager = win.glView.renderer.stage.uiManager
        val fontStyle = uiManager.getRequiredController().mediumFontStyle
        val view = landscape.requiredView
        tempPoint.y = view.horizonGlobalY
        // horizonGlobalY is in stage coordinates, so it is converted into this box's space before
        // it is compared with topOffset.
        globalToLocal(tempPoint, tempPoint)
        val horizonY = tempPoint.y
        val message = FloatingMessage(fontStyle, this)
        message.setCenterX(width / 2f)
        message.setStartY(topOffset)
        if (!horizonY.isNaN()) {
            val top = topOffset
            if (top < horizonY) {
                message.setStartY(top + (horizonY - top) * 0.2f)
            }
        }
        message.setMode(1)
        message.setStartScale(1.2f)
        message.setEndScale(2.4f)
        message.setDuration(4000L)
        // The colour comes from the current UI scheme; when it is missing, the scheme is recorded
        // with ErrorReporter before the throw.
        val alpha = uiManager.getProperty("alpha") as Float
        val color = uiManager.getProperty("color")
        if (color == null) {
            ErrorReporter.setValue("scheme", uiManager.getProperty("scheme").toString())
            throw IllegalStateException("color is null, see scheme variable")
        }
        message.setTextColor(color as Int)
        message.setTextAlpha(alpha)
        val textField = message.textField
        textField.setText(text)
        // The width cap scales with screen density, e.g. 1200 at dpiScale 2.
        textField.maxWidth = 600 * uiManager.dpiScale
        // The overlay fades out while the message is shown and comes back afterwards
        val overlay = hud
        // The HUD fades to 0 over one second when the message starts. It fades back over two
        // seconds once the message begins to hide, unless the screen was disposed in the meantime.
        val fadeOut = PropertyTweens.alphaProperty(overlay)
        fadeOut.setFloatValue(0f)
        fadeOut.duration = 1000L
        fadeOut.start()
        message.onHideStart.addOnce(object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                if (!isDisposed) {
                    val fadeIn = PropertyTweens.alphaProperty(overlay)
                    fadeIn.setFloatValue(1f)
                    fadeIn.duration = 2000L
                    fadeIn.start()
                }
            }
        })
        return message
    }

    /**
     * Comparing hasMessages() before and after means changeEvent fires only on a move between zero
     * and non-zero. Going from 1 to 2 stays silent, while 1 to 0 fires.
     */
    private fun setMessageCount(messageCount: Int) {
        if (this.messageCount == messageCount) return
        val hasMessages = hasMessages()
        this.messageCount = messageCount
        if (hasMessages != hasMessages()) {
            changeEvent.dispatch(null)
        }
    }

    /** Whether the alarm prompt is shown over the screen, and whether it takes the touches. */
    var isPromptVisible = false
        private set
    var isPromptActive = false
        private set

    fun setPromptVisible(value: Boolean) {
        isPromptVisible = value
    }

    /**
     * While the prompt is active the HUD stops taking touches, so input reaches the prompt
     * instead.
     */
    fun setPromptActive(value: Boolean) {
        isPromptActive = value
        hud.setInteractive(!value)
    }

    fun hasMessages(): Boolean {
        return messageCount != 0
    }

    fun getViewMode(): Int {
        return viewMode
    }

    /**
     * Returning early on an unchanged mode skips six controller refreshes and a relayout.
     */
    fun setViewMode(mode: Int) {
        if (viewMode == mode) {
            return
        }
        viewMode = mode
        liveButtonController.update()
        timeIndicatorController.update()
        inspectorFolderController.update()
        restoreLandscapeViewButtonController.update()
        precipitationChanceController.refresh()
        infoFlowController.update()
        invalidate()
    }

    val landscape: Landscape
        get() = landscapeHost.landscape

    val landscapeContext: LandscapeContext
        get() = landscapeController.context

    /**
     * Created on the first call and cached, so every caller shares one drawable.
     */
    protected fun getDirectionIndicator(): GradientCoverDrawable {
        var indicator = directionIndicator
        if (indicator == null) {
            indicator = GradientCoverDrawable()
            indicator.setDirection(3)
            directionIndicator = indicator
        }
        return indicator
    }

    fun removeGame() {
        // Throws IllegalStateException if no game was ever added.
        val game = checkNotNull(game)
        removeChild(game)
        invalidate()
    }

    /**
     * After the game is added and stored, invalidate queues a relayout and apply() follows.
     */
    fun addGame(game: RunnableTask) {
        addChild(game)
        this.game = game
        invalidate()
        apply()
    }

    open fun setBackgroundVisible(value: Boolean, index: Int) {
        // With the children initialize adds (landscapeHost at 0, hud at 1), index 1 gives position
        // 2, just above the hud; any other index gives position 1, the hud's own slot.
        // DisplayUtil.nestChildAt receives that position together with the visibility flag.
        val i = if (index == 1) getChildren().indexOf(hud) + 1 else getChildren().indexOf(hud)
        DisplayUtil.nestChildAt(this, background, value, i)
        this.background.setAlpha(0.5f)
        invalidate()
    }

    open fun setHudInteractive(value: Boolean) {
        background.setInteractive(value)
    }

    open fun setHudVisible(value: Boolean) {
        setBackgroundVisible(value, 1)
    }

    /**
     * Equal values are skipped. The first call creates a 250 ms y tween on the hud and snaps the
     * hud to the value at once. Later calls retarget the tween, cancel it if it is running, and
     * restart it from the hud's current position.
     */
    protected fun setTopOffsetTween(value: Float) {
        if (lastHeight == value) return
        lastHeight = value
        var tween = heightTween
        if (tween == null) {
            tween = PropertyTweens.yProperty(hud)
            tween.setDuration(250L)
            heightTween = tween
            hud.setY(value)
        }
        tween.setFloatValues(value)
        if (tween.isRunning()) {
            tween.cancel()
        }
        tween.start()
    }

    /**
     * Call before onSwipeProgress and finishSwipe. The swipe areas of the forecast panel and the
     * time bar stop taking touches until finishSwipe.
     */
    fun startSwipe(value: Float, open: Boolean) {
        val stage = requireStage()
        swipeStartValue = value
        val isLandscape = stage.width > stage.height
        val isPhone = !AppSettings.isTablet()
        var pending = true
        // The inspector may move only on a tablet, or on a phone whose stage is wider than tall.
        val canMoveInspector = !(isPhone && !isLandscape)
        val folder = checkNotNull(inspectorFolderController.getFolder())
        // && binds tighter than ||. The inspector is left alone if it may not move, if it is
        // neither visible nor already in transition, or if the folder is already in the requested
        // state.
        if (!canMoveInspector || !inspectorFolderController.isInTransition() && !UiOptions.Hud.inspector.isVisible || folder.isOpen() == open) {
            pending = false
        }
        inspectorPending = pending
        if (pending) {
            if (!open) {
                // When closing, the folder's content is hidden before the transition starts.
                inspectorFolderController.getFolderView().setContentVisible(false)
            }
            // The inspector's start is 1 for open and 0 for closed, or its current progress when a
            // transition is already under way.
            inspectorStartValue = if (folder.isOpen()) 1f else 0f
            if (inspectorFolderController.isInTransition()) {
                inspectorStartValue = inspectorFolderController.getProgress()
            }
            inspectorFolderController.startTransition(open)
        }
        forecastPanelController.getSwipeArea().setInteractive(false)
        timeBarController.getSwipeArea().setInteractive(false)
    }

    /**
     * The same value fades the time bar, its cursor and the forecast view.
     */
    open fun onSwipeProgress(value: Float) {
        timeBarController.getTimeBar().getCursor().setFade(value)
        timeBarController.getTimeBar().setAlpha(value)
        forecastPanelController.getView().setAlpha(value)
        // Tablets keep the actions row shown while swiping.
        if (!AppSettings.isTablet()) {
            actionsContainer.setAlpha(value)
        }
        if (inspectorPending) {
            // The inspector follows the swipe's offset from its start, clamped to 0..1. For
            // example, start 0, swipeStartValue 0.2 and value 0.9 give 0.7.
            val progress = min(1f, max(0f, inspectorStartValue + value - swipeStartValue))
            inspectorFolderController.setProgress(progress)
        }
    }

    /**
     * A folder resting at exactly 0 or 1 just finishes. Otherwise it completes toward whichever
     * end is nearer, so 0.7 opens and 0.4 closes. The swipe areas then take touches again.
     */
    fun finishSwipe() {
        if (inspectorPending) {
            inspectorPending = false
            val progress = inspectorFolderController.getProgress()
            if (progress == 0f || progress == 1f) {
                inspectorFolderController.finishTransition()
            } else {
                inspectorFolderController.completeTransition(progress > 0.5f)
            }
        }
        forecastPanelController.getSwipeArea().setInteractive(true)
        timeBarController.getSwipeArea().setInteractive(true)
    }

    /**
     * The hearts fill the band from topOffset down to the horizon, or down to the full height when
     * the horizon is NaN or above topOffset. A band shorter than 200 * dpiScale is grown to that
     * height and centred on the old band. For example, at dpiScale 2 a 300 px band becomes 400 px
     * and its top moves up by 50.
     */
    fun createHeartEffect(): SymbolEmitter {
        val areaWidth = this.width
        var areaHeight = this.height
        var top = topOffset
        val view = landscape.requiredView
        val point = MutablePoint()
        point.y = view.horizonGlobalY
        globalToLocal(point, point)
        val horizonY = point.y
        if (!horizonY.isNaN() && topOffset < horizonY) {
            areaHeight = horizonY - top
        }
        val stage = checkNotNull(stage)
        val scale = stage.uiManager.dpiScale
        val minHeight = 200 * scale
        if (areaHeight < minHeight) {
            top -= (minHeight - areaHeight) / 2
            areaHeight = minHeight
        }
        val effect = SymbolEmitter(landscapeController.context)
        effect.setSymbolName("Heart")
        effect.setX(0f)
        effect.setY(top)
        effect.setWidth(areaWidth)
        effect.setHeight(areaHeight)
        val spriteTree = checkNotNull(stage.uiAtlas)
        val sprite = spriteTree.requireDisplayObject(effect.getSymbolName()) as Sprite
        // The scale makes one heart 20 * dpiScale wide. For example, a 40 px sprite at dpiScale 2
        // gets scale 1, with a maximum of 2.
        effect.setSymbolScale(20 * scale / sprite.width)
        effect.setMaxSymbolScale(effect.getSymbolScale() * 2f)
        // Dark skies get fainter hearts; seven symbols are emitted over six seconds.
        effect.setSymbolAlpha(if (landscapeContext.skyColors.isDark()) 0.15f else 0.45f)
        effect.setDuration(6000L)
        effect.setCount(7)
        return effect
    }

    /**
     * The count rises before the message starts and falls once, when it finishes, which keeps
     * hasMessages() true while any message is on screen.
     */
    fun showMessage(text: String) {
        val message = createMessage(text)
        message.onFinish.addOnce(object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                setMessageCount(messageCount - 1)
            }
        })
        setMessageCount(messageCount + 1)
        message.start()
    }

    /**
     * The conflict limit depends on height, so it is recomputed on every layout before listeners
     * hear of it.
     */
    override fun doLayout() {
        updateHudConflictPosition()
        onAfterLayout.dispatch(null)
    }

    /**
     * Guarded by loaded because these lateinit fields and listeners exist only after initialize.
     * Each removal undoes a registration made there or in landscapeListener.
     */
    override fun doBeforeChildrenDispose() {
        if (loaded) {
            background.dispose()
            landscapeHost.sizeChanged.removeLambda(::invalidateOnEvent)
            uiSchemeController.dispose()
            eventBox.dispose()
            nanoMonitor.dispose()
            debugPanelController.dispose()
            refreshSwitchController.detach()
            landscapeController.detachLandscape()
            val landscape = currentLandscape
            if (landscape != null) {
                landscape.viewSignal.remove(timeChangeListener)
                currentLandscape = null
            }
            landscapeHost.changeDispatcher.remove(landscapeListener)
            win.onBack.removeLambda(::consumeIfNeeded)
        }
    }

    /**
     * A double touch on the screen (relayed by [DoubleTouchRelay]); the phone screen has no use
     * for it, a subclass may.
     */
    open fun onDoubleTouch(e: Event) {
    }

    /**
     * The display's safe insets changed: the layout, which keeps controls inside them, is redone.
     */
    open fun onSafeInsetsChange(insets: Any?) {
        invalidate()
    }

    /**
     * conflictY = height + scale * (-landHeight + level * vectorScale), truncated to Int. For
     * example, height 1000, scale 0.5, landHeight 400, level 100 and vectorScale 2 give 1000 + 0.5
     * * (-200) = 900. A level of -1 leaves the limit at -1.
     */
    open fun updateHudConflictPosition() {
        // Height is 0 (NaN for a control sized so) before the first layout, and no conflict
        // position can be computed then.
        if (height.isNaN() || height == 0f) {
            return
        }
        val info: LandscapeInfo = checkNotNull(landscape.getLandscapeInfo())
        val hudConflictLevel = info.manifest.defaultView.hudConflictLevel
        var conflictY = -1
        if (hudConflictLevel != -1) {
            val view = landscape.requiredView
            val container = checkNotNull(view.landscapeDisplay.dob)
            conflictY = (height + container.getScale() * (-view.landHeight + hudConflictLevel * view.vectorScale)).toInt()
        }
        hudReadConflict.setLimitY(conflictY)
    }

    /**
     * check(!loaded) throws IllegalStateException on a second call, and setting loaded here is
     * what lets doBeforeChildrenDispose release what this method creates.
     */
    open fun initialize(preloadTask: PreloadTask) {
        check(!loaded)
        loaded = true
        // Runs before the screen goes on the GL view's stage (doInit needs the hud made here).
        val uiManager = checkNotNull(win.glView.renderer.stage).uiManager
        hud = Hud(this)
        hud.name = "hud"
        landscapeHost = LandscapeHost(preloadTask.landscapeContext)
        Log2.log("After LandscapeHost created, landscapeHost=$landscapeHost")
        landscapeHost.changeDispatcher.add(landscapeListener)
        val landscape = landscapeHost.landscape
        landscape.viewSignal.add(timeChangeListener)
        val uiSchemeController = UiSchemeController(uiManager, landscapeHost)
        uiSchemeController.start()
        this.uiSchemeController = uiSchemeController
        hudReadConflict = SelectionState()
        landscapeController = LandscapeWindow(win, landscapeHost, preloadTask.landscapeContext)
        // A trial landscape's notice (days left, trial over) runs as a guide of the window.
        landscapeController.trialCallback = { id, _ -> win.guideController.startGuide(LandscapeTrialFeature(win.guideController, id)) }
        landscapeController.attachLandscape(preloadTask.getLandscapeLoadTask().landscape)
        // Recording the first landscape lets landscapeListener detect a switch and detach
        // timeChangeListener from the old one.
        currentLandscape = landscape
        // landscapeHost is added before hud, so the hud's child index is above it, which
        // setBackgroundVisible relies on.
        addChild(landscapeHost)
        refreshSwitchController = PullRefreshController(this)
        landscapeHost.sizeChanged.addLambda(::invalidateOnEvent)
        addChild(hud)
        copyrightBar = CrumbControl(this)
        eventBox = BadgeBar(win)
        nanoMonitor = PanelControl()
        win.onBack.addLambda(::consumeIfNeeded)
        updateVisibility()
        debugPanelController = DebugPanelController(win)
        debugPanelController.start()
        threadController.getLoop().wake()
    }

    companion object
}
