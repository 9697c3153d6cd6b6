/*
 * Base wallpaper screen: it builds the display tree around a landscape, wires its listeners and
 * manages covers and the vertical offset. attachLandscape must run first, because the lateinit
 * fields and stageContext depend on landscapeController. It also needs the screen to already be on
 * a stage. Subclasses add their own content in initContent. Disposal unregisters listeners and
 * detaches the landscape only if attach happened.
 */
package app.wallpaper

import android.content.Intent
import animator.PropertyAnimator
import log.Log2
import core.Clock
import app.label.LabelController
import app.landscape.widget.CursorControl
import app.landscape.widget.TopCover
import app.layout2.Control
import app.layout2.PanelControl
import math.FloatUtils
import app.tween.props.PropertyTweens
import app.uischeme.UiSchemeController
import app.display.ScreenMetrics
import landscape2.LandscapeContext
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.Box
import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import system.AppHolder
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeHost
import yo.wallpaper.Wallpaper.WallpaperEngine

abstract class WallpaperScreen(
    var engine: WallpaperEngine
) : Box() {
    lateinit var landscapeController: LandscapeController
    lateinit var landscapeHost: LandscapeHost
        private set
    protected lateinit var hud: Control
    protected lateinit var landscapePanel: CursorControl
    protected lateinit var locationTitleView: LocationTitleView
    /**
     * Both flags invalidate layout only when the value actually changes.
     */
    var active = false
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }
    var dimmed = false
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }
    protected var landscapeContainer = DisplayObjectContainer()

    private val bottomCover = ColorRect()

    private var topCover: TopCover? = null
    private var darkGlass: ColorRect? = null
    private var attached = false
    protected lateinit var inputManager: PanelControl
    protected var frameCount = 0
    private var offsetY = 0f

    /**
     * Animates the landscape container offset, created on first use.
     */
    private var offsetTween: PropertyAnimator? = null
    protected var dpi = 0
    protected lateinit var labelController: LabelController
    private lateinit var uiSchemeController: UiSchemeController

    init {
        bottomCover.name = "bottom_cover"
        // Vertices 0 and 1 are fully transparent and 2 and 3 are opaque black, giving a gradient
        // between those edges.
        bottomCover.setVertexColorArgb(0,0)
        bottomCover.setVertexColorArgb(1,0)
        bottomCover.setVertexColorArgb(2,0xff000000.toInt())
        bottomCover.setVertexColorArgb(3,0xff000000.toInt())
    }
    private val invalidateListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            invalidate()
        }
    }

    private val panelListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            invalidate()
        }
    }

    private val sunMoonListener = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            darkGlass?.let { updateDarkGlass(it) }
        }
    }

    protected abstract fun initContent()

    fun attachLandscape(landscape: Landscape) {
        landscapeHost = LandscapeHost(engine.landscapeContext)
        Log2.debug("Wallpaper, landscapeHost=$landscapeHost")
        landscapeController = LandscapeController(engine, landscapeHost, engine.landscapeContext)
        landscapeController.attachLandscape(landscape)
        // The alarm list is opened on the main thread, and FLAG_ACTIVITY_NEW_TASK lets it start
        // from a context that is not an Activity.
        landscapeController.stateManager.action = {
            Clock.mainThread().post {
                val intent = Intent(AppHolder.get().context, AlarmListActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                AppHolder.get().context.startActivity(intent)
            }
        }
        attached = true
        addChild(landscapeContainer)
        inputManager = PanelControl()
        Clock.mainThread().post { isDisposed }
        dpi = ScreenMetrics.dpi(AppHolder.get().context)
        landscapeContainer.addChild(landscapeHost)
        hud = Control()
        addChild(hud)
        // Subclasses must also implement LayoutController, or this cast throws ClassCastException.
        locationTitleView = LocationTitleView(this as LayoutController)
        DisplayUtil.nestChildAt(hud, locationTitleView, true)
        labelController = LabelController()
        labelController.attachTo(landscapeHost)

        landscapePanel = LandscapeLayer(landscapeHost)
        hud.addChild(landscapePanel)

        landscapePanel.visibilityChanged.add(invalidateListener)
        landscapePanel.sizeChanged.add(panelListener)

        // stageContext reads landscapeController, so this must stay after the controller is
        // created.
        stageContext.changeEvent.add(sunMoonListener)
        initContent()

        // Throws unless the screen was already added to a stage; WallpaperView adds it before
        // calling attachLandscape.
        val stage = checkNotNull(this.stage)
        uiSchemeController = UiSchemeController(stage.helper, landscapeHost)
        uiSchemeController.start()

        threadController.processQueue()
    }

    fun getLandscape(): Landscape? = landscapeHost.landscape
    val stageContext: LandscapeContext
        get() = landscapeController.context

    /**
     * Created lazily as a uniform semi-transparent black rect (alpha 0x60) and reused on later
     * calls.
     */
    protected fun getDarkGlass(): ColorRect {
        val r = darkGlass
        if (r != null) return r
        darkGlass = ColorRect()
        darkGlass!!.setVertexColorArgb(0, 0x60000000.toInt())
        darkGlass!!.setVertexColorArgb(1, 0x60000000.toInt())
        darkGlass!!.setVertexColorArgb(2, 0x60000000.toInt())
        darkGlass!!.setVertexColorArgb(3, 0x60000000.toInt())
        darkGlass!!.name = "darkGlass"
        return darkGlass!!
    }

    protected fun getTopCover(): TopCover {
        var r = topCover
        if (r != null) return r
        r = TopCover()
        topCover = r
        r.name = "top_cover"
        return r
    }

    /**
     * Sets vertical offset of the landscape container, animated unless rendering is allowed right away.
     */
    protected fun setOffsetY(value: Float) {
        // Equal values return early, so repeated layout passes do not restart the tween.
        if (offsetY == value) return
        offsetY = value
        val stage = requireStage()
        val renderer = stage.renderer
        // When rendering is allowed, the offset jumps and a redraw is requested. Otherwise it is
        // animated over 250 ms.
        if (renderer.isRenderAllowed()) {
            landscapeContainer.y = offsetY
            renderer.requestRedraw()
            return
        }
        var offsetTween = offsetTween
        // The first animated call only creates the tween and jumps to the value; later calls
        // retarget the tween and restart it.
        if (offsetTween == null) {
            offsetTween = PropertyTweens.yProperty(landscapeContainer)
            offsetTween.setDuration(250)
            this.offsetTween = offsetTween
            landscapeContainer.y = value
            return
        }
        offsetTween.setFloatValues(value)
        if (offsetTween.isRunning()) {
            offsetTween.cancel()
        }
        offsetTween.start()
    }

    protected fun isSkyLandscape(landscape: Landscape?): Boolean {
        if (landscape == null) return false
        // Throws if the landscape has no info. Only these two ids count as sky landscapes.
        val id = checkNotNull(landscape.getLandscapeInfo()).id
        return "com.yowindow.sky" == id || "com.yowindow.ocean" == id
    }

    /**
     * Dark glass alpha follows the sun altitude.
     */
    protected fun updateDarkGlass(darkGlass: ColorRect) {
        val sunMoonState = stageContext.getAstro().getSunMoonState()
        // Sun elevation from 3 to 5 is mapped to alpha 0 to 1; for example, elevation 4 gives 0.5.
        val alpha = FloatUtils.map(sunMoonState.sun.elevation.toFloat(), 3f, 5f, 0f, 1f)
        darkGlass.setAlpha(alpha)
    }

    override fun doBeforeChildrenDispose() {
        // The tween is cancelled first so it stops writing to the container during disposal.
        offsetTween?.cancel()
        if (attached) {
            landscapePanel.visibilityChanged.remove(invalidateListener)
            landscapePanel.sizeChanged.remove(panelListener)
            stageContext.changeEvent.remove(sunMoonListener)
            uiSchemeController.dispose()
        }
        if (attached) {
            landscapeController.detachLandscape()
        }
    }
}
