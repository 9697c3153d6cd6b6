/*
 * Builds and lays out a TV screen on top of the Screen base class. doInitialize creates the
 * header, content, moment and status controls, a row of focusable icon buttons whose click
 * listeners post work to the app thread, and the clock, then subscribes to option changes.
 * doLayout stacks the title, stripe, background, tint bar, button row, clock, moment tooltip and
 * label downward, keeping a running y and a content height that sizes rootPanel. It also computes
 * shown and hidden x values for the button row, and doUpdate moves the row between them by
 * progress. doBeforeChildrenDispose removes the listeners and disposes the parts this class owns
 * before the base disposal runs.
 */
package app.tv.screen

import config.AppFlags
import system.AppHolder
import app.bridge.BuildFlags
import core.Logger
import app.debug.DebugMenu
import app.weather.details.GradientControl
import i18n.Strings
import kotlin.math.floor
import kotlin.math.max
import app.layout.HorizontalLayout
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.pixi.TextureBitmap
import screen.BottomControl
import screen.ContentLayout
import screen.HeaderControl
import screen.MenuControl
import screen.MomentBar
import screen.NavControl
import app.screen.Screen
import app.screen.AppStatusPanel as StatusBar
import app.screen.TintControl
import tooltip.ChildLayoutContainer as TooltipRow
import app.layout2.ButtonControl
import app.weather.landscape.WeatherStage
import app.landscape.widget.TemperatureIndicator
import yo.app.MainActivity2
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.UiOptions
import yo.tv.TvFragment

class AppTabletScreenController(val app: MainActivity2): Screen(app) {
    /**
     * Edge padding in whole pixels, set in doInitialize to the larger of the spacing and the 2.5%
     * margin for each axis.
     */
    private var paddingX = 0
    private var paddingY = 0
    /**
     * Holds 2.5% of the stage size per axis; margins.y also sets the badges' gap from the bottom
     * edge in doLayout.
     */
    private val margins = MutablePoint(0f, 0f)
    private lateinit var tvButtons: DisplayObjectContainer
    /**
     * These are the two end points for tvButtons.x. The hidden value is the negative of the row's
     * width, which puts the row just past the left edge. Both stay 0 until the first doLayout.
     */
    private var buttonsShownX = 0f
    private var buttonsHiddenX = 0f

    /**
     * The DebugMenu is built on the first click of the more button, so it is never created when
     * AppFlags.showMoreButton is false.
     */
    private val hudController by lazy { DebugMenu(app) }

    /**
     * Option changes call invalidate through threadController.post instead of inside the event
     * dispatch.
     */
    private val invalidateListener = EventListener<Any?> {
        threadController.post { invalidate() }
    }

    /**
     * Each button listener below posts its work to the AppHolder thread rather than running it
     * inline in the click dispatch.
     */
    private val reloadListener = EventListener<Any?> {
        AppHolder.get().thread.post { app.loadWeather() }
    }

    private val settingsListener = EventListener<Any?> {
        // The cast throws ClassCastException if app.fragment is not a TvFragment.
        AppHolder.get().thread.post { (app.fragment as TvFragment).organizer.openSettings() }
    }

    private val moreListener = EventListener<Any?> {
        AppHolder.get().thread.post { hudController.show() }
    }

    private val landscapeListener = EventListener<Any?> {
        // The location id is read and null-checked when the click fires, before the post. A null
        // id throws IllegalStateException here and not inside the posted block.
        val locationId = checkNotNull(app.glModel.location.id)

        AppHolder.get().thread.post {
            val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
            (app.fragment as TvFragment).openTvLandscapeOrganizer(landscapeId)
        }
    }

    override fun doInitialize() {
        val stage = requireStage()
        val rootPanel = rootPanel
        rootPanel.isClipEnabled = true

        val scale = stage.uiManager.dpiScale
        // Keep 2.5% of the screen free at the edges
        margins.x = stage.width * 0.025f
        margins.y = stage.height * 0.025f
        spacingX = 8 * scale
        spacingY = 8 * scale
        paddingX = spacingX.coerceAtLeast(margins.x).toInt()
        paddingY = spacingY.coerceAtLeast(margins.y).toInt()
        headerControl = HeaderControl(app)
        menuControl = MenuControl(this)
        val momentModel = app.glModel.momentModel
        val gradientControl = GradientControl(momentModel)
        gradientControl.isTvMode = true
        gradientControl.isInteractive = true
        val temperatureIndicator = TemperatureIndicator(momentModel)

        contentLayout = ContentLayout(this, gradientControl, temperatureIndicator)
        bottomControl = BottomControl(this)
        momentBar = MomentBar(this)
        navControl = NavControl(this)

        // This listener is removed in doBeforeChildrenDispose, so the add and the remove must stay
        // paired.
        labels.label.changeEvent.addListener(labelListener)
        overlayContainer = DisplayObjectContainer()
        // Children are added in this order. In doLayout the background is later nested at
        // contentArea's index in this list.
        rootPanel.addChild(contentArea)
        rootPanel.addChild(dividers.stripeLayer)
        statusBar = StatusBar(app)

        val titleControl = topBar.titleControl
        rootPanel.addChild(titleControl)
        val detailsControl = topBar.detailsControl
        detailsControl.setStripe(dividers.stripe)
        detailsControl.isMultiline = true
        detailsControl.paddingTop = (10 * scale).toInt()
        detailsControl.paddingLeft = 0
        detailsControl.isAutoSize = false

        val layout = HorizontalLayout()
        layout.setGap(8 * scale)
        tvButtons = TooltipRow(layout)
        rootPanel.addChild(tvButtons)
        val textureAtlas = checkNotNull(WeatherStage.getInstance().uiAtlas)

        // All four buttons go through the same steps: name, initialize, focusable, icon, theme,
        // then add to the row. The click listener is attached last.
        val landscapeControl = ButtonControl()
        landscapeControl.name = "tv-button"
        landscapeControl.initialize()
        landscapeControl.focusable = true
        val landscapeIcon = TextureBitmap(textureAtlas.getRegion("landscape"))
        landscapeIcon.setColor(0xffffff)
        landscapeControl.icon = landscapeIcon
        landscapeControl.theme = theme
        tvButtons.addChild(landscapeControl)
        // When windowMode is 2 the button is hidden, but it stays in the row and keeps its click
        // listener.
        if (app.windowMode == 2) {
            landscapeControl.setVisible(false)
        }
        landscapeControl.clickEvent.addListener(landscapeListener)

        val reloadControl = ButtonControl()
        reloadControl.name = "tv-button"
        reloadControl.initialize()
        reloadControl.focusable = true
        reloadControl.icon = TextureBitmap(textureAtlas.getRegion("reload"))
        reloadControl.theme = theme
        tvButtons.addChild(reloadControl)
        if (app.windowMode == 2) {
            reloadControl.setVisible(false)
        }
        reloadControl.clickEvent.addListener(reloadListener)

        val settingsControl = ButtonControl()
        settingsControl.name = "tv-button"
        settingsControl.initialize()
        settingsControl.focusable = true
        settingsControl.icon = TextureBitmap(textureAtlas.getRegion("tv-settings"))
        settingsControl.theme = theme
        tvButtons.addChild(settingsControl)
        if (app.windowMode == 2) {
            settingsControl.setVisible(false)
        }
        settingsControl.clickEvent.addListener(settingsListener)

        // Without this flag, moreListener is never attached and hudController is never used.
        if (AppFlags.showMoreButton) {
            val moreControl = ButtonControl()
            moreControl.name = "tv-button"
            moreControl.initialize()
            moreControl.focusable = true
            moreControl.icon = TextureBitmap(textureAtlas.getRegion("ic_more_vert_white_24dp"))
            moreControl.theme = theme
            tvButtons.addChild(moreControl)
            if (app.windowMode == 2) {
                moreControl.setVisible(false)
            }
            moreControl.clickEvent.addListener(moreListener)
        }

        rootPanel.addChild(clock.getView())

        // Layer mode 1 is used when the HUD is hidden, and 0 when it is visible.
        rootPanel.layers.setLayerMode(if (!UiOptions.hud.isVisible) 1 else 0)
        // The subscription is posted to the AppHolder thread. The removal in
        // doBeforeChildrenDispose is posted the same way, so both run on that thread in post
        // order.
        AppHolder.get().thread.post { YoModel.options.onChange.addListener(invalidateListener) }

    }

    override fun doLayout() {
        super.doLayout()

        val stage = checkNotNull(this.stage)

        val isRtl = Strings.isRtl
        val scale = stage.uiManager.dpiScale
        val isTop = UiOptions.hud.isVisible
        val screenWidth = width
        val screenHeight = height

        // With a zero dimension, the method logs a warning and returns before placing anything, so
        // earlier positions remain. The message text names afterPreload.
        if (screenWidth == 0f || screenHeight == 0f) {
            Logger.warn("AppTabletScreenController.afterPreload(), stage.width=" + screenWidth + ", stage.height=" + screenHeight)
            return
        }

        // y is a cursor that moves down past each placed element.
        var y = paddingY.toFloat()

        /* Title */
        val titleControl = topBar.titleControl
        titleControl.setVisible(true)
        titleControl.isClickable = false
        // Example with scale 2: the title is floor(160.0) = 160 high and the text size is
        // floor(248) = 248.
        titleControl.setHeight(floor(80.0 * scale).toInt().toFloat())
        titleControl.width = screenWidth - paddingX * 2
        titleControl.setTextSize(floor(114 * scale + 10 * scale))
        titleControl.validate()

        titleControl.x = paddingX.toFloat()
        titleControl.y = floor(y)
        y += titleControl.height

        /* Top nav */
        val stripe = dividers.stripe
        stripe.setVisible(true)
        val stripeOffset = 20 * scale
        // The stripe's left offset is the padding plus 20*scale, and the same offset is reused for
        // panelTop below.
        dividers.stripe.leftOffset = paddingX + stripeOffset
        stripe.width = screenWidth - paddingX * 2
        stripe.validate()

        stripe.x = paddingX.toFloat()
        stripe.y = floor(y)
        y += stripe.height
        // contentTop is paddingY plus the title height plus the stripe height. It feeds rootPanel,
        // the hidden HUD offset, the background, the tint bar and panelTop.
        val contentTop = y

        rootPanel.setContentTop(contentTop)

        // When the HUD is hidden, it is moved above the top edge
        var hiddenY = 0f
        if (!isTop) {
            // Example: with contentTop 200 and scale 2, hiddenY = floor(-200 - 1) = -201. With
            // hideHudOffscreen set, it becomes -1001.
            hiddenY = floor((-contentTop).toDouble() - 0.5 * scale).toFloat()
            if (AppFlags.hideHudOffscreen) {
                hiddenY -= 400 * scale
            }
        }
        setHudHiddenY(hiddenY)

        val background = backgroundLayer.getBackground()
        // The background is nested only on the first layout, at contentArea's current index. Later
        // layouts skip this because the background already has a parent.
        if (background.parent == null) {
            val index = rootPanel.getChildren().indexOf(contentArea)
            DisplayUtil.nestChildAt(rootPanel, background, true, index)
        }
        background.setVisible(true)
        // The inspector is shown only when the HUD is visible and its own option is visible.
        val showInspector = isTop && UiOptions.Hud.inspector.isVisible
        backgroundLayer.inspector.setInspectorVisible(showInspector)
        background.width = screenWidth
        background.setPadding(paddingX)
        background.validate()
        background.x = 0f
        background.y = spacingY + contentTop

        val tintX = paddingX.toFloat()
        val tintY = floor(contentTop.toDouble() + spacingY).toFloat()
        // The tint control is created on the first layout and reused after that. It is interactive
        // unless windowMode is 2. doBeforeChildrenDispose disposes it and sets it to null, so a
        // later layout would build a new one.
        if (tintControl == null) {
            tintControl = TintControl(app).also {
                it.height = 53 * scale
                it.setInteractive(app.windowMode != 2)
                it.setBarWidth(225 * scale)
                it.changeEvent.addListener(tintListener)
                rootPanel.addChild(it)
            }
        }
        val tint = checkNotNull(tintControl)
        tint.setVisible(true)
        tint.validate()
        tint.x = floor(tintX)
        tint.setTopOffset(tintY)
        // y moves to the bottom of the tint bar, and the button row sits one spacing below it.
        y = tintY + tint.height

        buttonsShownX = paddingX.toFloat()
        val buttonContainer: TooltipRow = tvButtons as TooltipRow
        buttonContainer.validate()
        // The row is validated before its width is measured, so the hidden x matches its current
        // children.
        buttonsHiddenX = -DisplayUtil.widthOf(buttonContainer)
        // This sets the row's start position from HUD visibility. doUpdate overwrites it with the
        // interpolated value.
        buttonContainer.x = floor(if (isTop) buttonsShownX else buttonsHiddenX)
        buttonContainer.y = floor(y + spacingY)

        var momentX = paddingX.toFloat()
        val clockTop = floor((buttonContainer.y + buttonContainer.height).toDouble() + spacingY).toFloat()

        val timeLabel = clock.getView()
        timeLabel.setVisible(true)
        timeLabel.validate()
        val clockX = momentX.toDouble()
        timeLabel.x = floor(clockX).toFloat()
        timeLabel.y = floor(clockTop)
        // contentHeight starts at the clock's bottom. It then grows to the moment bottom and the
        // label bottom when those are larger, so it ends as the largest of the three.
        var contentHeight = DisplayUtil.heightOf(timeLabel) + clockTop
        val momentTop = (spacingY + contentHeight).toInt()

        val momentPanel = momentBar.momentPanel
        val momentTooltip = momentBar.momentTooltip
        if (momentTooltip.parent == null) {
            rootPanel.addChild(momentTooltip)
        }
        momentTooltip.validate()
        // In RTL the tooltip is right-aligned, one spacingX in from the edge. The slide target is
        // 4*scale past the right edge in RTL, and otherwise the panel width plus 4*scale past the
        // left edge. Example: width 1920, panel 300, scale 2 gives a slide x of -308 in LTR and
        // 1928 in RTL.
        if (isRtl) {
            momentX = width - momentTooltip.width - spacingX
        }
        momentBar.setMomentX(momentX.toInt())
        momentBar.setSlideX((if (isRtl) width + 4 * scale else -momentPanel.width - 4 * scale).toInt())
        momentBar.updateLayout()
        momentTooltip.y = momentTop.toFloat()
        // bottom is an Int: momentTop plus floor(tooltip height + spacingY).
        var bottom = momentTop + floor(momentTooltip.height + spacingY).toInt()
        val labelY = bottom.toFloat()
        val momentBottom = labelY
        if (momentBottom > contentHeight) {
            contentHeight = momentBottom
        }

        /* Labels */
        val label = labels.label
        // A hidden label is neither added nor moved, and bottom stays at the moment tooltip's
        // bottom.
        if (label.isVisible) {
            if (label.parent == null) {
                rootPanel.addChild(label)
            }
            label.validate()
            label.x = (if (isRtl) floor((width - label.width - spacingX).toDouble()) else floor(clockX)).toFloat()
            label.y = labelY
            bottom = (labelY + label.height + spacingY).toInt()
            val labelBottom = bottom.toFloat()
            if (labelBottom > contentHeight) {
                contentHeight = labelBottom
            }
        }

        val panelTop = contentTop + stripeOffset
        val infoView = infoPanel.getContainer()
        if (infoView != null) {
            if (infoView.parent == null) {
                rootPanel.addChild(infoView)
            }
            infoPanel.setTop(panelTop)
        }
        val hintRow = hints.hintRow
        if (hintRow != null && hintRow.isVisible) {
            hintRow.x = 0f
            hintRow.y = panelTop
            hintRow.height
        }

        // rootPanel takes the full screen width but only the stacked content height, not the
        // screen height.
        rootPanel.setSize(screenWidth, contentHeight)

        val nanoMonitorVisible = DebugOptions.isNanoMonitorVisible
        val nanoMonitor = nanoMonitor
        if (nanoMonitorVisible && nanoMonitor.parent == null) {
            addChild(nanoMonitor)
        }
        nanoMonitor.setVisible(nanoMonitorVisible)
        if (nanoMonitorVisible) {
            nanoMonitor.validate()
            // Example: with bottom 700, spacing 16 and screen height 1080, the monitor goes at
            // max(716, 540) = 716.
            nanoMonitor.y = max(bottom + spacingY, screenHeight / 2f)
        }

        /* Badges */
        val badges = badges
        // The badges are added and started only once, when they have no parent yet.
        if (badges.parent == null) {
            addChild(badges)
            this.badges.start()
        }
        badges.setVisible(true)
        badges.validate()
        badges.x = paddingX.toFloat()
        // The badges' bottom edge sits margins.y above the screen's bottom: y = height -
        // badges.height - margins.y.
        badges.y = (0 + height - 0f - badges.height - margins.y)

        val landscapeHost = this.landscapeHost
        landscapeHost.context.borderWidth = 100 * scale
        // The landscape host covers the full width. Its height is height - 1, truncated to a whole
        // number.
        landscapeHost.setBounds(0f, 0f, screenWidth, (height - 1).toInt().toFloat())
    }

    override fun doUpdate(progress: Float) {
        super.doUpdate(progress)
        // Progress 0 puts the row at the hidden x and 1 at the shown x. Example: shown 48 and
        // hidden -400 at progress 0.5 give -176.
        tvButtons.x = buttonsHiddenX + (buttonsShownX - buttonsHiddenX) * progress
    }

    override fun doBeforeChildrenDispose() {
        // The tint listener is removed before dispose, and the field is set to null, so the
        // control is neither disposed twice nor reused.
        val tint = tintControl
        tint?.let {
            it.changeEvent.removeListener(tintListener)
            it.dispose()
            tintControl = null
        }
        topBar.dispose()
        dividers.dispose()
        clock.dispose()
        backgroundLayer.dispose()
        momentBar.dispose()
        labels.label.changeEvent.removeListener(labelListener)
        labels.dispose()
        AppHolder.get().thread.post { YoModel.options.onChange.removeListener(invalidateListener) }
        super.doBeforeChildrenDispose()
    }
}
