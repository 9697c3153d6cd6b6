/*
 * Root display container of a landscape scene, driven through a fixed lifecycle. attach(context,
 * info) binds it to the context, runs doInit and then initializes the layers. attachLandscape()
 * subscribes to info, context and half-day tick events, and detach() removes those subscriptions.
 * Disposal tears down the layers and, in some cases, the info. Most view getters go through
 * requiredView, so setView() must be called before them. Subclasses hook in through doInit,
 * onAttached/onDetached, onLandscapeInfoDelta, onContextDelta and doPlayChange, and other objects
 * observe the landscape through its signals.
 */
package yo.lib.mp.gl.landscape.core

import java.util.ArrayList
import app.weather.landscape.WeatherStage
import core.Clock
import base.ErrorLog
import log.Log2
import math.FloatUtils
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBase
import rs.lib.mp.task.TaskEvent
import projection.Projector
import state.StateHolder
import display.DisplayState
import debug.DebugLayer
import landscape2.LandscapeContext
import landscape2.ChangeFlags as LandscapeContextDelta
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoDelta

abstract class Landscape : DisplayObjectContainer() {
    private var landscapeInfo: LandscapeInfo? = null

    lateinit var context: LandscapeContext

    private var attached = false

    private var playing = false

    private var view: LandscapeView? = null
    private var stateHolder: StateHolder? = null

    var localPath: String? = null

    private var initialized = false

    private var debugLayer: DebugLayer? = null

    private var viewId: String? = null

    /**
     * Counts season loads still running. seasonLoadedSignal fires each time the count falls back
     * to zero.
     */
    private var seasonLoadRequestCounter = 0

    private val initSignal = Signal()

    val stateSignal = Signal()

    val seasonLoadedSignal = Signal()

    val viewChangedSignal = Signal()

    val playChangedSignal = Signal()

    val viewSignal = Signal()


    /**
     * Both sizes are -1 until the first accepted setViewSize(), so the first non-zero size always
     * counts as a change.
     */
    private var viewHeight = -1

    private var viewWidth = -1

    /**
     * Holds the task events the content watcher reported, until notifyPendingTasks() passes the
     * outcome to their callbacks.
     */
    private var pendingTasks = ArrayList<TaskEvent>()

    private var scratchPoint = MutablePoint()

    val seasonCount: Int
        get() = requiredView.landWidth

    val yoStage: WeatherStage
        get() = stage as WeatherStage

    val hasPendingTasks: Boolean
        get() = pendingTasks.size != 0

    fun attach(
        context: LandscapeContext,
        info: LandscapeInfo
    ) {
        threadController.checkThread()
        // initialized is set before doInit(), so setPlay() calls made during subclass setup
        // already reach the layers.
        this.initialized = true
        stage = context.stage
        this.context = context
        setLandscapeInfo(info)
        localPath = info.localPath
        doInit()
        layers.init()
        this.initSignal.dispatch(null)
        this.debugLayer = DebugLayer(context)
        layers.add(debugLayer!!)
    }

    val layers: LandscapeRootLayer

    private val viewsLayer = LandscapePart("views")


    /**
     * viewsLayer is declared above this block, so it already exists when it is added here.
     * setPlay(false) changes nothing, because playing starts out false.
     */
    init {
        setPlay(false)
        layers = LandscapeRootLayer(this)
        layers.add(viewsLayer)
        name = "landscape"
    }

    fun isAttached(): Boolean {
        return attached
    }

    fun isInitialized(): Boolean {
        return initialized
    }

    val hasSeasonLoadRequests: Boolean
        get() = this.seasonLoadRequestCounter != 0

    fun relayout() {
        layers.layout()
    }

    /**
     * Inserts mc before the first visible child that is nearer than distance, so a child list
     * ordered far to near stays ordered; hidden children are passed over. E.g. visible children at
     * 100, 50 and 10 with distance 30 stop at index 2, giving 100, 50, 30, 10. If no child is
     * nearer, mc goes last.
     */
    fun addChildSortedByZ(parent: DisplayObjectContainer, mc: DisplayObject, distance: Float) {
        var i = 0
        val n = parent.children.size
        while (i < n) {
            val mc2 = parent.getChildAt(i)
            if (!mc2.isVisible) {
                i++
                continue
            }
            var z2 = mc2.distance
            // A set pseudoZ replaces distance and is divided by the focal length, or by 1 when
            // there is no projector.
            if (!java.lang.Float.isNaN(mc2.pseudoZ)) {
                val f: Float = if (requiredView.hasProjector) requiredView.projector.focalLength else 1f
                z2 = mc2.pseudoZ / f
            }
            if (z2 < distance) break
            i++
        }
        parent.addChildAt(mc, i)
    }

    fun decrementSeasonLoadRequests() {
        this.seasonLoadRequestCounter--
        if (seasonLoadRequestCounter < 0) {
            // Going below zero means a decrement had no matching increment, and the message
            // carries ErrorLog.lastError.
            throw RuntimeException(
                """
    seasonLoadRequestCounter < 0, log...
    ${ErrorLog.lastError}
    """.trimIndent()
            )
        }

        // E.g. two increments followed by two decrements fire the signal once, on the second
        // decrement.
        if (this.seasonLoadRequestCounter == 0) {
            this.seasonLoadedSignal.dispatch(null)
        }

    }

    fun incrementSeasonLoadRequests() {
        this.seasonLoadRequestCounter++
    }

    fun onOpened() {
        layers.opened()
    }

    fun requireLandscapeInfo() = landscapeInfo ?: throw IllegalStateException("Required value was null.")

    /** The info of the landscape, once it is attached. */
    val info: LandscapeInfo?
        get() = landscapeInfo

    fun notifyPendingTasks(error: Boolean, cancelled: Boolean) {
        if (pendingTasks.size == 0) return
        // The list is swapped out before the loop, so tasks queued by a callback land in the fresh
        // list and are not reported in this pass.
        val tasks = pendingTasks
        pendingTasks = ArrayList()
        val n = tasks.size
        for(i in 0 until n) {
            val taskEvent = tasks.get(i)
            // Null entries and events without a callback are skipped.
            val cb: TaskEvent.Callback = taskEvent?.callback ?: continue
            cb.onDone(error, cancelled)
        }
    }

    fun setViewId(id: String?) {
        viewId = id
    }

    fun setLandscapeInfo(info: LandscapeInfo?) {
        this.landscapeInfo = info
        threadController.checkThread()
    }

    protected fun setStateHolder(value: StateHolder?) {
        stateHolder = value
    }

    fun setView(value: LandscapeView) {
        val view = this.view
        // Setting the current view again does nothing and fires no signal.
        if (view === value) return
        if (view != null) {
            viewsLayer.remove(view)
            view.changeEvent.remove(viewSignalListener)
        }
        val n = viewsLayer
        // The view is added only if it is not already a child of viewsLayer, which avoids adding
        // it twice.
        if (n !== value.parent) {
            n.add(value)
        }
        value.changeEvent.add(viewSignalListener)
        this.view = value
        this.viewChangedSignal.dispatch(null)
    }

    fun setViewSize(width: Int, height: Int) {
        // An unchanged size returns early and skips relayout. A zero width or height is rejected
        // with a warning and keeps the old size.
        if (FloatUtils.isEqual(this.viewWidth, width) && FloatUtils.isEqual(this.viewHeight, height)) {
            return
        }
        if (width == 0 || height == 0) {
            Log2.warning("Landscape.setViewWidth(), unexpected input, viewportWidth=" + width + ", viewportHeight=" + height)
            return
        }
        this.viewWidth = width
        this.viewHeight = height
        relayout()
    }

    fun isPlay(): Boolean {
        return playing
    }

    fun setPlay(value: Boolean) {
        if (this.playing == value) {
            return
        }
        this.playing = value
        // The flag is stored in every case, but layers, the subclass hook and playChangedSignal
        // are only told when the landscape is initialized and not disposed.
        if (initialized && !isDisposed) {
            layers.setPlay(value)
            doPlayChange(value)
            playChangedSignal.dispatch(null)
        }
    }

    open fun requestScreenshot(shotId: String, callback: Runnable)  {
        // empty
    }

    open fun selectTrack(trackId: String) {

    }

    fun sendSpecialEvent(eventName: String) {
        layers.specialEvent(eventName)
    }

    /**
     * Each TaskEvent the content watcher dispatches on its error signal is queued in pendingTasks
     * and started.
     */
    private val taskAddListener = object : EventListener<TaskEvent> {
        override fun onEvent(a: TaskEvent) {
            val e = a
            pendingTasks.add(e)
            e.start()
        }
    }

    /**
     * Removes the listeners that attachLandscape() added.
     */
    fun detach() {
        attached = false
        // When a parent leaves the stage, the landscape's stage is cleared first; the ticker is
        // the context's stage's.
        val stage = stage ?: context.stage
        stage.ticker.remove(halfDayTickListener)
        context.changeEvent.remove(contextDeltaListener)
        landscapeInfo?.onChange?.remove(this.infoDeltaListener)
        debugLayer?.dispose()
        layers.detach()
        onDetached()
    }

    override fun doBeforeChildrenDispose() {
        layers.dispose()
    }

    override fun doDispose() {
        contentWatcher.onErrorSignal.remove(taskAddListener)
        val landscapeInfo = this.landscapeInfo
        if (landscapeInfo != null) {
            // The info is disposed only when its thread controller differs from
            // Clock.threadController().
            if (landscapeInfo.threadController != Clock.threadController()) {
                landscapeInfo.dispose()
            }
        }
        super.doDispose()
    }

    /**
     * Counterpart of detach(). It needs the landscape to be on a stage, and a null info keeps the
     * current one without subscribing to its changes.
     */
    fun attachLandscape(info: LandscapeInfo?) {
        attached = true
        onBeforeAttach()
        layers.attach()
        onAttached()
        if (info != null) {
            setLandscapeInfo(info)
            info.onChange.add(infoDeltaListener)
        }
        context.changeEvent.add(contextDeltaListener)
        val stage = requireNotNull(stage)
        stage.ticker.add(halfDayTickListener)
    }

    protected abstract fun doInit()

    protected open fun onBeforeAttach() {
    }

    protected open fun onAttached() {
    }

    protected open fun onDetached() {
    }

    fun addTask(task: Task2) {
        threadController.checkThread()
        contentWatcher.add(task)
    }

    var projector: Projector
        get() = requiredView.projector
        set(value) {
            requiredView.projector = value
        }

    fun getRenderer(): MpPixiRenderer = requireNotNull(stage).renderer

    /**
     * Builds a parent task that first takes the subclass preload tasks, then the layers' composite
     * task if they return one.
     */
    fun createPreloadTask(): Task2 {
        val result = TaskBase()
        result.setName("Landscape preload, landscape=$this")
        addPreloadTasks(result)
        val compositeTask = this.layers.requestCompositePreloadTask()
        if (compositeTask != null) {
            result.add(compositeTask)
        }
        return result
    }

    protected open fun addPreloadTasks(parent: TaskBase) {
    }

    fun getViewId() = viewId

    /** The climate the landscape's art shows (its view id, e.g. Mediterranean), null for the default. */
    val seasonId: String?
        get() = viewId

    /**
     * taskAddListener is declared above, so it is already set when it is registered here.
     */
    private val contentWatcher = TaskBase().apply {
        setName("Landscape content watcher")
        setWatcher(true)
        onErrorSignal.add(taskAddListener)
    }

    fun getContentWatcher(): TaskBase = contentWatcher

    private val infoDeltaListener = object : EventListener<Event> {
        override fun onEvent(a: Event) {
            val delta = (a as DeltaEvent).value as LandscapeInfoDelta
            onLandscapeInfoDelta(delta)
            // The subclass hook runs at once, while relayout is posted to the thread controller
            // and happens only for deltas with all set.
            threadController.post {
                if (delta.all) relayout()
            }
        }
    }


    protected open fun onLandscapeInfoDelta(delta: LandscapeInfoDelta) {
    }

    private val contextDeltaListener = object : EventListener<DeltaEvent> {
        override fun onEvent(e: DeltaEvent) {
            val delta = (e as DeltaEvent).value as LandscapeContextDelta
            // The subclass hook runs before the layers see the context change.
            this@Landscape.onContextDelta()
            layers.landscapeContextChange(delta)
        }
    }

    protected open fun onContextDelta() {
    }

    private val halfDayTickListener = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            layers.halfDayTick()
        }
    }

    private val viewSignalListener = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            viewSignal.dispatch(null)
        }
    }

    fun getViewDepth(): Int {
        return requiredView.viewDepth
    }

    fun getLandscapeInfo() = landscapeInfo

    fun getEvents(): LandscapeEvents {
        return requiredView.events
    }

    fun getStateHolder(): StateHolder? {
        return stateHolder
    }

    fun getDisplayState(): DisplayState {
        return requiredView.displayState
    }

    /**
     * Throws until setView() has been called, and projector, seasonCount, getViewDepth, getEvents
     * and getDisplayState all depend on it.
     */
    val requiredView: LandscapeView
        get() = view ?: throw IllegalStateException("Required value was null.")

    fun getViewsLayer(): LandscapePart {
        return viewsLayer
    }

    fun getViewHeight(): Int {
        return viewHeight
    }

    fun getViewWidth(): Int {
        return viewWidth
    }

    protected open fun doPlayChange(play: Boolean) {
    }

    private var creationTrace: Exception? = Exception()

    companion object {
        private var debugFlag = false

        val isDebugEnabled: Boolean
            get() = debugFlag

        /**
         * Reduced scenes (no chimney smoke and such) for weak devices; off here, a test may set it.
         */
        @JvmStatic
        var lowDetail = false

        @JvmStatic
        fun isLowDetail(): Boolean = lowDetail
    }
}
