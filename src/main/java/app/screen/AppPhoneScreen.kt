/*
 * Lays out the phone HUD of a Screen: doInit builds the controllers and containers once, doLayout
 * places them on each layout pass, and doBeforeChildrenDispose detaches listeners and disposes
 * them. doLayout moves down the screen with running cursors: y for the top strip (button bar,
 * forecast panel, time bar), then bottom for the main column and sideBottom for the side column,
 * whose roles swap in right-to-left text. weatherPanelBottom tracks the lowest control placed; it
 * sizes hud, positions the info flow and sets topOffset in portrait. Option changes and size
 * changes of the actions row or the chance label call invalidate, so layout runs again. The status
 * panel, report button and menu button are created lazily by the first layout that needs them.
 */
package app.screen

import app.alarm.AlarmPromptController
import app.bridge.BuildFlags
import app.bridge.Callback2
import core.Clock
import log.Log2
import settings.AppSettings
import app.landscape.widget.TemperatureIndicator
import app.layout.HorizontalLayout
import app.layout2.ButtonControl
import i18n.Strings
import app.tooltip.ButtonBar
import app.weather.inspector.ColorFrameControl
import app.weather.landscape.WeatherStage
import app.model.AppWindow
import kotlin.math.floor
import kotlin.math.max
import rs.lib.mp.color.ColorTransform
import rs.lib.mp.event.Event
import rs.lib.mp.pixi.TextureBitmap
import app.landscape.control.TransparentControl
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import tooltip.ChildLayoutContainer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.UiOptions

/**
 * The lateinit fields are assigned in doInit, so doLayout or a loaded dispose must not run before
 * it, or Kotlin throws UninitializedPropertyAccessException.
 */
class AppPhoneScreen(win: AppWindow) : Screen(win) {

    /**
     * Created on the first landscape layout; dispose removes its pressed listener and clears it.
     */
    private var menuButton: ButtonControl? = null
    /**
     * Covers the status-bar strip at the top of hud, and is nested in hud only in landscape when
     * the status bar has height.
     */
    private val panelLayout = TransparentControl()
    /**
     * Created lazily in doLayout the first time the status panel has to be shown.
     */
    private var statusPanel: AppStatusPanel? = null
    /**
     * Bottom bar, 22*uiScale tall, added to the screen itself rather than to hud on first layout;
     * its height is taken from the landscape view in mode 0.
     */
    private lateinit var copyrightBarController: WeatherControl
    private val bannerController = BannerController()
    private lateinit var pendingPanelController: PendingPanelController
    private lateinit var sidePanelController: SidePanelController
    /**
     * Tinted rect laid over the bottom of the landscape view, used only in demo builds while the
     * fun bar shows.
     */
    private val demoCover = ColorRect()
    /**
     * Size of the last layout pass; NaN compares unequal to every value, so the first pass always
     * counts as a resize.
     */
    private var layoutWidth = Float.NaN
    private var layoutHeight = Float.NaN
    /** A resize of the actions row or the chance label lays the screen out again. */
    private val resizeListener = EventListener<Event> { invalidate() }
    /** A tap on the status panel brings the moment back to now. */
    private val momentRequest = EventListener<Any?> {
        val moment = win.glModel.momentModel.moment
        // The check skips an apply when the moment is already live.
        if (!moment.isLive()) {
            moment.setLive()
            moment.apply()
        }
    }

    private fun getPanelLayout() = panelLayout
    private fun getStatusPanel() = statusPanel
    private fun setStatusPanel(value: AppStatusPanel?) { statusPanel = value }
    private fun getMomentRequest() = momentRequest
    private fun getBannerController() = bannerController
    private fun getPendingPanelController() = pendingPanelController
    private fun getSidePanelController() = sidePanelController
    /**
     * Runs on option changes. Dispose posts the removal of this listener to the Clock thread, so
     * it can still fire after disposal; the isDisposed check covers that.
     */
    private val invalidateListener2 = EventListener<Any?> {
        if (isDisposed) return@EventListener
        updateTutorialState()
        threadController.post(InvalidateTask(this))
    }
    /**
     * The press is handed to the Clock thread, which runs the app's menu action.
     */
    private val menuListener = EventListener<Any?> {
        Clock.instance.post(MenuActionTask(this))
    }

    /**
     * Must run on the Clock thread (checkThread asserts it); the flag is read there and then
     * posted to threadController, which owns hud. Demo, wallpaper and screensaver builds count the
     * tutorial as complete whatever the option says.
     */
    private fun updateTutorialState() {
        Clock.instance.checkThread()
        var tutorialDone = GeneralOptions.isTutorialComplete
        if (BuildFlags.isDemoMode || BuildFlags.isWallpaper || BuildFlags.isScreenSaver) {
            tutorialDone = true
        }
        threadController.post {
            if (isDisposed) return@post
            hud.setTutorialComplete(tutorialDone)
        }
    }

    override fun doBeforeChildrenDispose() {
        // Controllers exist only after a load, so nothing is torn down when the screen was never
        // loaded.
        if (loaded) {
            header.dispose()
            forecastPanelController.dispose()
            timeBarController.dispose()
            timeIndicatorController.dispose()
            inspectorFolderController.dispose()
            infoFlowController.dispose()
            liveButtonController.dispose()
            // Size listeners come off before their owners are disposed, so a late size change
            // cannot call invalidate on a disposing screen.
            precipitationChanceController.getChanceContainer().sizeChanged.remove(resizeListener)
            precipitationChanceController.dispose()
            restoreLandscapeViewButtonController.dispose()
            actionsContainer.sizeChanged.remove(resizeListener)
            radarButton.dispose()
            pendingPanelController.dispose()
            landscapeButton.dispose()
            copyrightBar.dispose()

            // The panel is null if no layout ever needed it, for example a screen that stayed in
            // portrait outside mode 2.
            getStatusPanel()?.let {
                // The tap listener was added only if the panel was interactive when created, so
                // removal is guarded.
                if (it.onTap.hasListener(getMomentRequest())) {
                    it.onTap.remove(getMomentRequest())
                }
                it.dispose()
            }
            // The options listener was added on the Clock thread in doInit, and it is removed
            // there as well.
            Clock.instance.post {
                YoModel.options.onChange.remove(invalidateListener2)
            }
            menuButton?.let {
                it.pressed.remove(menuListener)
                menuButton = null
            }
        }
        super.doBeforeChildrenDispose()
    }

    /** The HUD's controls show as the HUD option says. */
    override fun updateVisibility() {
        hud.setContentVisible(UiOptions.Hud.isVisible)
        invalidate()
    }

    /**
     * Rebuilds the whole HUD geometry from the current size, orientation, view mode and options. A
     * NaN or zero size is only logged and leaves the previous layout in place.
     */
    override fun doLayout() {
        super.doLayout()
        val rtl = Strings.isRtl
        val stage = checkNotNull(requireStage())
        val windowModel = win.glModel
        val hudIsVisible = UiOptions.Hud.isVisible
        val registry = stage.getSkinRegistry()
        val uiScale = registry.getUiScale()
        val width = getWidth()
        val height = getHeight()
        if (width.isNaN() || height.isNaN() || width == 0f || height == 0f) {
            Log2.i("AppPhoneScreen.doLayout(), width=${width}, height=${height}")
            return
        }

        val barHeight: Float = win.statusBarHeight
        if (background.parent != null) {
            background.setSize(getWidth(), getHeight())
        }
        val panelLayout = getPanelLayout()
        // In landscape with a non-zero status bar, panelLayout fills that strip and the top cursor
        // starts under it; otherwise it starts at 0.
        val buttonBarVisible = !stage.isPortrait() && barHeight != 0f
        DisplayUtil.nestChild(hud, panelLayout, buttonBarVisible)
        var y: Float
        if (buttonBarVisible) {
            panelLayout.setX(0f)
            panelLayout.setY(0f)
            getPanelLayout().setSize(getWidth(), barHeight)
            y = barHeight
        } else {
            y = 0f
        }

        val buttonBar: ButtonBar = header
        header.setBottomInset(barHeight)

        // The button bar shows only in portrait outside mode 2. Its height is floor(barHeight +
        // 56*uiScale); for example bar 63 and uiScale 2.625 give floor(63 + 147) = 210.
        run {
            val visible = stage.isPortrait() && getViewMode() != 2
            buttonBar.setVisible(visible)
            if (visible) {
                buttonBar.setX(0f)
                buttonBar.setY(floor(y))
                buttonBar.setSize(width, floor(barHeight.toDouble() + 56.0 * uiScale).toFloat())
                y += buttonBar.getHeight()
            }
        }

        run {
            val visible = getViewMode() != 2
            // The panel's width is set and then validated before its height is read, because the
            // height depends on the width.
            val panel = forecastPanelController.getContainer()
            panel.setVisible(visible)
            if (visible) {
                forecastPanelController.getPanel().setPortrait(stage.isPortrait())
                panel.setWidth(width)
                panel.validate()
                panel.setX(0f)
                panel.setY(floor(y))
                y += panel.getHeight()
            }
        }

        run {
            val visible = stage.isPortrait() && getViewMode() != 2
            val container = timeBarController.getContainer()
            container.setVisible(visible)
            if (visible) {
                container.setWidth(width)
                container.validate()
                container.setX(0f)
                container.setY(floor(y))
                y += container.getHeight()
            }
        }

        // Mode 2 puts the info flow top at height - width, leaving a width-tall area below; for
        // example 2000 by 1080 gives 920. Other modes continue below the top strip.
        var infoFlowTop = if (getViewMode() == 2) height - width else y
        // top0 holds the top before the folder can push it down; the notification top is measured
        // from it.
        val top0 = infoFlowTop.toInt()
        // Main-column bottom, kept a controlGap below the last placed control.
        var bottom = (controlGap + infoFlowTop).toInt()

        val container = inspectorFolderController.getContainer()
        // The folder container is nested into hud on first layout, at the index timeBarContainer
        // holds.
        if (container.parent == null) {
            val index = hud.getChildren().indexOf(timeBarContainer)
            DisplayUtil.nestChildAt(hud, container, true, index)
        }
        val wasResized = width != layoutWidth || height != layoutHeight
        layoutWidth = width
        layoutHeight = height
        // The container is told about a resize only when the size differs from the previous pass.
        if (wasResized) {
            container.onResized()
        }
        container.setVisible(true)
        // The folder takes input when the HUD is hidden or in portrait, and never in mode 2.
        container.setInteractive((!hudIsVisible || stage.isPortrait()) && getViewMode() != 2)

        val infoSheetStyle = container.getSheetStyle()
        infoSheetStyle.setFoldable(getViewMode() != 2)
        infoSheetStyle.apply()

        val infoPanelIsVisible = stage.isPortrait() && hudIsVisible && getViewMode() == 0
        val mySheetHeader = inspectorFolderController.getSheetHeader()
        mySheetHeader.setInfoVisible(infoPanelIsVisible)
        mySheetHeader.validate()
        container.setWidth(width)
        container.setSideMargin(edgeMargin.toInt())
        container.validate()
        container.setX(0f)
        container.setY(controlGap + infoFlowTop)
        val containerBottom = container.getY() + container.getHeight()
        // When expanded, the main column and the info flow top move under the folder. When
        // collapsed, bottom stays level with the folder's top, so the next main-column control
        // starts there.
        if (container.isExpanded()) {
            bottom = (controlGap + containerBottom).toInt()
            infoFlowTop = containerBottom
        }

        // top for the front notification
        val notificationTop =
            if (BuildFlags.isLargeTopInset) top0 + ((if (stage.isPortrait()) 150 else 120) * uiScale).toInt() else top0
        // The content top is relative to the area under the status bar. For example top0 300,
        // portrait, uiScale 2 and a large inset give 300 + 300 = 600, and with barHeight 63 that
        // is 537.
        hud.setContentTop(notificationTop - barHeight)

        var lowestBottom = containerBottom.toInt()
        var weatherPanelBottom = lowestBottom.toFloat()
        // y of the next control in the side column
        var sideBottom: Int
        // In RTL the side column takes over the main column's current bottom, and the main column
        // moves to at least the folder bottom plus a gap. In LTR the side column starts one gap
        // under the folder.
        if (rtl) {
            val max = max(bottom, (containerBottom + controlGap).toInt())
            sideBottom = bottom
            bottom = max
        } else {
            sideBottom = (containerBottom + controlGap).toInt()
        }

        // The status panel shows in mode 2 or in landscape. Its interactivity and tap listener are
        // set only when it is created, from the view mode at that moment.
        val statusPanelVisible = !(getViewMode() != 2 && stage.isPortrait())
        if (statusPanelVisible && getStatusPanel() == null) {
            val sp = AppStatusPanel(win)
            sp.setSidePadding(20 * uiScale)
            sp.setHeight(32 * uiScale)
            sp.setInteractive(getViewMode() == 0)
            if (sp.isInteractive()) {
                sp.onTap.add(getMomentRequest())
            }
            hud.addChild(sp)
            setStatusPanel(sp)
        }
        // The status panel goes in the main column in LTR and in the side column in RTL; its
        // height plus a gap advances that column.
        val statusTop: Float = if (rtl) sideBottom.toFloat() else bottom.toFloat()
        val statusPanel = getStatusPanel()
        if (statusPanel != null) {
            statusPanel.setVisible(statusPanelVisible)
            if (statusPanelVisible) {
                val controls: AppStatusPanel = checkNotNull(getStatusPanel())
                val timeLabel = controls.getTimeLabel()
                // checkNotNull throws IllegalStateException when the skin registry has no font
                // styles yet.
                val fontStyles = checkNotNull(registry.getFontStylesOrNull())
                timeLabel.fontStyle = fontStyles.getTitleStyle()
                val p = edgeMargin
                statusPanel.validate()
                statusPanel.setX(floor(p))
                statusPanel.setY(statusTop)
                controls.setAnchorY(statusTop)
                val statusBottom = statusTop + (statusPanel.getHeight() + controlGap)
                if (rtl) {
                    sideBottom = statusBottom.toInt()
                } else {
                    bottom = statusBottom.toInt()
                }
                statusPanel.apply()
            }
        }

        val alarmLabel = timeIndicatorController.getView()
        alarmLabel.setVisible(true)
        alarmLabel.validate()
        var alarmX = edgeMargin
        val alarmY: Float
        // With the folder collapsed, the alarm label heads its column and can lower
        // weatherPanelBottom. With it expanded, the label sits one gap under the top strip
        // instead.
        if (!container.isExpanded()) {
            alarmY = if (rtl) sideBottom.toFloat() else bottom.toFloat()
            lowestBottom = (alarmLabel.getHeight() + alarmY).toInt()
            if (lowestBottom.toFloat() > weatherPanelBottom) {
                weatherPanelBottom = lowestBottom.toFloat()
            }
        } else {
            alarmY = controlGap + y
        }
        // With the HUD visible and the folder expanded, the label is parked off the left edge by
        // its width plus 30*uiScale, and no column advances.
        if (hudIsVisible && container.isExpanded()) {
            alarmX = -alarmLabel.getWidth() - 30 * uiScale
        } else if (rtl) {
            // In RTL the side column moves only if the label reaches lower. In LTR the main column
            // is reset under the label.
            sideBottom = max(sideBottom, (lowestBottom + controlGap).toInt())
        } else {
            bottom = (lowestBottom + controlGap).toInt()
        }
        alarmLabel.setX(alarmX.toInt().toFloat())
        alarmLabel.setY(alarmY.toInt().toFloat())

        val topBarView = topBar.getView()
        if (topBarView.parent == null) {
            hud.addChild(topBarView)
        }
        val centerX = width / 2f
        // The top bar is centred horizontally at the info-flow top, which sits under the folder
        // when the folder is expanded.
        topBar.setPosition(centerX.toInt(), infoFlowTop)

        run {
            // The report button applies only to mode 2 when the moment is not live. It is created
            // on first need and stacked one gap under weatherPanelBottom.
            val visible = getViewMode() == 2 && !windowModel.momentModel.moment.isLive()
            if (visible && reportWeatherButton == null) {
                val button = ReportWeatherButton(win)
                hud.addChild(button)
                reportWeatherButton = button
            }
            val button = reportWeatherButton
            if (button != null) {
                button.setVisible(visible)
                if (visible) {
                    val buttonY = floor(weatherPanelBottom.toDouble() + controlGap).toFloat()
                    button.validate()
                    button.setX(floor(edgeMargin))
                    button.setY(buttonY)
                    weatherPanelBottom = buttonY + button.getHeight()
                    button.apply()
                }
            }
        }

        val sideMargin = edgeMargin
        val liveButtonContainer = liveButtonController.getContainer()
        val liveButton = liveButtonController.getButton()
        if (liveButtonContainer.parent == null) {
            hud.addChild(liveButtonContainer)
        }
        liveButtonContainer.validate()
        // The shown x is the leading edge margin, or the trailing one in RTL. The hidden x is
        // 3*uiScale past the matching screen edge. updatePosition then places the button.
        liveButtonController.setShownX(
            if (rtl) (getWidth() - liveButton.getWidth() - edgeMargin).toInt() else sideMargin.toInt()
        )
        liveButtonController.setHiddenX(
            (if (rtl) getWidth() + 3 * uiScale else -liveButton.getWidth() - 3 * uiScale).toInt()
        )
        liveButtonController.updatePosition()
        // The live button heads the main column at bottom, and that top becomes topOffset in
        // landscape.
        val liveTop = bottom.toFloat()
        liveButtonContainer.setY(liveTop.toInt().toFloat())
        val liveBottom = (liveButtonContainer.getHeight() + liveTop + controlGap).toInt().toFloat()
        if (liveBottom > weatherPanelBottom) {
            weatherPanelBottom = liveBottom
        }

        run {
            val copyrightBar = copyrightBar
            if (copyrightBar.parent == null) {
                actionsContainer.addChild(copyrightBar)
            }
        }
        run {
            val bar = radarButton
            if (bar.isVisible() && bar.parent == null) {
                actionsContainer.addChild(bar)
            }
        }
        run {
            val bar = landscapeButton
            if (bar.isVisible() && bar.parent == null) {
                actionsContainer.addChild(bar)
            }
        }

        val isPortrait = stage.isPortrait()
        val requestDetailedView: Boolean = !isPortrait
        var button = menuButton
        // The menu button is created only in landscape and is shown only in landscape.
        if (!isPortrait && button == null) {
            button = ButtonControl()
            val atlas = WeatherStage.getInstance().uiAtlas
            button.pressed.add(menuListener)
            actionsContainer.addChild(button)
            button.name = "yo-icon-button"
            button.icon = TextureBitmap(atlas?.getRegion("ic_more_vert_white_24dp"))
            val padding = 4 * uiScale
            button.setHorizontalPadding(padding)
            button.topPadding = padding; button.bottomPadding = padding
            menuButton = button
        }
        if (button != null) {
            button.setVisible(requestDetailedView)
        }

        run {
            val actions = actionsContainer
            // The actions row shows only when it has children, in mode 0, when windowMode is not 2
            // and while the HUD content is visible. It sits on the trailing side and advances the
            // side column.
            val visible: Boolean = !actionsContainer.getChildren().isEmpty() &&
                getViewMode() == 0 &&
                win.windowMode != 2 &&
                hud.isContentVisible()
            actions.setVisible(visible)
            if (visible) {
                actions.validate()
                actions.setX(if (rtl) edgeMargin else getWidth() - actions.getWidth() - edgeMargin)
                val top = sideBottom.toFloat()
                actions.setY(top)
                sideBottom = (top + actions.getHeight() + controlGap).toInt()
                if (sideBottom.toFloat() > weatherPanelBottom) {
                    weatherPanelBottom = sideBottom.toFloat()
                }
            }
        }

        val banner = getBannerController().getBanner()
        // The banner spans the full width at the side-column cursor and pushes the later side
        // controls down.
        if (banner != null && banner.isVisible()) {
            banner.setX(0f)
            banner.setY(sideBottom.toFloat())
            banner.setWidth(getWidth())
            sideBottom += (banner.getHeight() + controlGap).toInt()
            if (sideBottom.toFloat() > weatherPanelBottom) {
                weatherPanelBottom = sideBottom.toFloat()
            }
        }

        val labelControl = precipitationChanceController.getChanceContainer()
        // The chance label keeps to the trailing side like the actions row; its visibility is set
        // by PrecipitationChanceController.
        if (labelControl.isVisible()) {
            if (labelControl.parent == null) {
                hud.addChild(labelControl)
            }
            labelControl.validate()
            val x: Int = if (rtl) sideMargin.toInt() else (getWidth() - labelControl.getWidth() - edgeMargin).toInt()
            labelControl.setX(x.toFloat())
            val top = sideBottom.toFloat()
            labelControl.setY(top)
            sideBottom = (top + labelControl.getHeight() + controlGap).toInt()
            if (sideBottom.toFloat() > weatherPanelBottom) {
                weatherPanelBottom = sideBottom.toFloat()
            }
        }

        run {
            val buttonControl = restoreLandscapeViewButtonController.getButton()
            // The restore button is the last side control, so only weatherPanelBottom takes its
            // bottom and sideBottom does not move.
            if (restoreLandscapeViewButtonController.isActive()) {
                if (buttonControl.parent == null) {
                    hud.addChild(buttonControl)
                }
                buttonControl.validate()
                val x = if (!rtl) getWidth() - buttonControl.getWidth() - edgeMargin else sideMargin
                restoreLandscapeViewButtonController.setShownX(x.toInt())
                restoreLandscapeViewButtonController.setHiddenX((if (rtl) -buttonControl.getWidth() else getWidth()).toInt())
                val top = sideBottom.toFloat()
                buttonControl.setY(top)
                val buttonBottom = (top + buttonControl.getHeight() + controlGap).toInt().toFloat()
                if (buttonBottom > weatherPanelBottom) {
                    weatherPanelBottom = buttonBottom
                }
            }
        }

        // topOffset becomes the live button top in landscape and the bottom of all stacked panels
        // in portrait.
        if (!stage.isPortrait()) {
            topOffset = liveTop
        }
        if (stage.isPortrait()) {
            topOffset = weatherPanelBottom
        }

        // The info flow starts one gap under the lowest panel, and hud is sized to end at that
        // panel bottom.
        val infoFlowY = weatherPanelBottom + controlGap
        val layer = infoFlowController.getContainer()
        if (layer.parent == null) {
            hud.addChild(layer)
        }
        infoFlowController.setTop(infoFlowY)
        var infoFlowBottom = infoFlowY + infoFlowController.getContainer().getHeight()
        hud.setSize(getWidth(), weatherPanelBottom)

        // The bottom bar's space is reserved only in portrait outside immersive, wallpaper and
        // screensaver modes.
        val isWeatherStageVisible = stage.isPortrait() && !GeneralOptions.isImmersiveMode &&
            !BuildFlags.isWallpaper && !BuildFlags.isScreenSaver
        val bottomBarHeight: Float
        run {
            val bottomBar = copyrightBarController
            if (bottomBar.parent == null) {
                bottomBar.setHeight(22 * uiScale)
                addChild(bottomBar)
            }
            // The bar's height still counts in bottomBarHeight outside mode 0 even though it is
            // hidden then.
            bottomBar.setVisible(isWeatherStageVisible && getViewMode() == 0)
            if (isWeatherStageVisible) {
                bottomBar.setWidth(width)
                bottomBar.validate()
                bottomBar.setX(0f)
                bottomBar.setY(floor(height.toDouble() - bottomBar.getHeight()).toFloat())
                bottomBarHeight = bottomBar.getHeight() + 0f
            } else {
                bottomBarHeight = 0f
            }
        }

        // The debug monitor sits at max(liveTop + gap, height/2). Its top also replaces
        // infoFlowBottom, so the pending panel is placed under the monitor.
        val isMonitorVisible = DebugOptions.isNanoMonitorVisible
        val monitor = nanoMonitor
        if (isMonitorVisible && monitor.parent == null) {
            addChild(monitor)
        }
        monitor.setVisible(isMonitorVisible)
        if (isMonitorVisible) {
            monitor.validate()
            infoFlowBottom = max(liveTop + controlGap, height / 2f)
            monitor.setY(infoFlowBottom)
        }

        // The panel goes a quarter of the free space under the info flow. For example height 2000,
        // bottom bar 58, info flow bottom 1000 and panel 200 give 742/4 + 1000 = 1185.5, stored as
        // 1185. minY applies when little space is left.
        if (getPendingPanelController().isActive()) {
            val pendingPanel = getPendingPanelController().getPanel()
            if (pendingPanel.isVisible()) {
                if (pendingPanel.parent == null) {
                    addChild(pendingPanel)
                }
                if (pendingPanel.isVisible()) {
                    pendingPanel.validate()
                    val x = (centerX - pendingPanel.getWidth() / 2f).toInt().toFloat()
                    // a quarter of the free space below the info flow, but not closer than the gap
                    val candidateY = (height - bottomBarHeight - infoFlowBottom - pendingPanel.getHeight()) * 1 / 4f + infoFlowBottom
                    val minY = infoFlowBottom + controlGap
                    val panelY = if (candidateY <= minY) minY else candidateY
                    pendingPanel.setX(x)
                    pendingPanel.setY(panelY.toInt().toFloat())
                }
            } else {
                // A hidden pending panel is taken out of the display list rather than kept
                // invisible.
                pendingPanel.parent?.removeChild(pendingPanel)
            }
        }

        val inset = 0f
        val funBarY = inset + height - bottomBarHeight
        // The fun bar is off on tablets in landscape and needs the haveFun option. It is started
        // only when first added, and sits on top of the bottom bar.
        val isFunBarVisible = !(AppSettings.isTablet() && !stage.isPortrait()) && GeneralOptions.haveFun.isEnabled
        val funBar = eventBox
        if (isFunBarVisible && funBar.parent == null) {
            addChild(funBar)
            eventBox.start()
        }
        funBar.setVisible(isFunBarVisible)
        if (isFunBarVisible) {
            funBar.validate()
            funBar.setY(funBarY - funBar.getHeight())
        }

        // The side panel is 273*uiScale wide and is offset by 260*uiScale in portrait only.
        getSidePanelController().setPortraitOffset(if (stage.isPortrait()) 260 * uiScale else 0f)
        getSidePanelController().setPanelWidth((273 * uiScale).toInt())
        getViewMode()
        val landscapeView = landscapeHost
        val modelViewWidth = getWidth() - 0
        // The landscape view takes the full width; its height loses the bottom bar only in mode 0.
        var modelViewHeight = height.toInt() - 2f * inset
        if (getViewMode() == 0) {
            modelViewHeight -= bottomBarHeight
        }
        landscapeView.setBounds(0f + inset, inset + 0f, modelViewWidth, modelViewHeight)
        landscapeView.apply()

        // The loop is woken so the landscape thread handles the new bounds.
        threadController.getLoop().wake()
        game?.setBounds(0f, 0f, modelViewWidth, modelViewHeight)

        // In demo builds a cover 82*uiScale tall is tinted and placed along the bottom of the
        // landscape view while the fun bar is visible.
        if (BuildFlags.isDemoMode) {
            val cover = demoCover
            DisplayUtil.nestChild(this, cover, isFunBarVisible)
            if (isFunBarVisible) {
                val coverHeight = 82f * uiScale
                ColorTransform.tint(cover.requestColorTransform(), 0, 1f)
                cover.applyColorTransform()
                cover.setSize(width.toInt().toFloat(), coverHeight.toInt().toFloat())
                cover.setX(0f)
                cover.setY(landscapeView.getY() + landscapeView.getHeight() - coverHeight)
            }
        }
    }

    /**
     * Sets the spacing and creates every controller and container. The header, forecast panel,
     * time bar and alarm view are added to hud here; the rest are added lazily by doLayout.
     */
    override fun doInit() {
        val stage = checkNotNull(requireStage())
        // controlGap is the gap between stacked controls; e.g. uiScale 2.625 gives floor(10.5) =
        // 10. edgeMargin uses the same value as the side margin.
        controlGap = floor(4 * stage.getSkinRegistry().getUiScale())
        edgeMargin = controlGap

        header = ButtonBar(this)

        topBar = TwoToneButtonControl()

        forecastPanelController = ForecastPanelController(win)
        timeBarController = TimeBarController(win)
        timeIndicatorController = TimeIndicatorController(this)

        val model: MomentModel = win.glModel.momentModel
        val card = ColorFrameControl(model)
        val temperature = TemperatureIndicator(model)
        inspectorFolderController = InspectorFolderController(this, card, temperature)

        infoFlowController = InfoFlowController(this)
        pendingPanelController = PendingPanelController(this)
        sidePanelController = SidePanelController(this)

        liveButtonController = LiveButtonController(this)
        precipitationChanceController = PrecipitationChanceController(this)

        // A resize of the chance label lays the screen out again, since its width decides its x.
        precipitationChanceController.getChanceContainer().sizeChanged.add(resizeListener)

        restoreLandscapeViewButtonController = LandscapeRestoreController(this)
        alarmPromptController = AlarmPromptController(this)
        // The empty timeBarContainer is added to hud first, and its index later decides where the
        // folder is inserted.
        timeBarContainer = DisplayObjectContainer()

        hud.addChild(timeBarContainer)
        hud.addChild(header)
        hud.addChild(forecastPanelController.getContainer())
        hud.addChild(timeBarController.getContainer())
        hud.addChild(timeIndicatorController.getView())

        // The actions row lays its visible children out horizontally, edgeMargin apart.
        val layout = HorizontalLayout()
        layout.setGap(edgeMargin)
        actionsContainer = ChildLayoutContainer(layout)
        actionsContainer.setFilterVisible(true)
        radarButton = RadarButton(win)
        landscapeButton = LandscapeButton(win)
        copyrightBarController = WeatherControl(win)

        hud.addChild(actionsContainer)

        actionsContainer.sizeChanged.add(resizeListener)
        hud.setContentVisible(UiOptions.Hud.isVisible)

        // Posted to the Clock thread, where updateTutorialState must run and where dispose removes
        // the listener. isDisposed covers a dispose that happens before the post runs.
        Clock.instance.post {
            if (isDisposed) return@post
            updateTutorialState()
            YoModel.options.onChange.add(invalidateListener2)
        }
    }

    class MenuActionTask(private val screen: AppPhoneScreen) : Callback2 {
        override fun run() {
            screen.win.appModel.menuAction.invoke()
        }
    }

    /**
     * Refreshes the folder and then requests a layout, and does nothing once the screen is
     * disposed.
     */
    class InvalidateTask(private val screen: AppPhoneScreen) : Callback2 {
        override fun run() {
            if (screen.isDisposed) return
            screen.inspectorFolderController.update()
            screen.invalidate()
        }
    }
}
