/*
 * Loads the display tree for the current season, either from bundled assets or by downloading it
 * into the appdata landscape folder, and shows it as this part's container. Loads are started by
 * doCreatePreloadTask, loadSeasonIfChanged and restartSeasonLoad. Each stores its task in
 * seasonLoadTask and its season in loadingSeasonId, and loadFinishCallback clears both before
 * adopting the new tree. While no tree is shown, a landscape stub covers the land below the
 * horizon. A newly attached tree then fades in over about 600 ms, after which the stub is removed.
 * A renderer re-creation restarts the load, or defers it to doAttach through pendingLoad when the
 * part is detached.
 */
package yo.lib.mp.gl.landscape.parts

import app.bridge.BuildFlags
import core.Clock
import app.bridge.ErrorReporter
import log.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiRendererTask
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeDownloadTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBase
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TimeoutTask
import timer.DelayTimer
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.appdata.AppdataServer
import yo.lib.mp.model.location.climate.SeasonMap

open class SpriteTreeSeasonBook(name: String) : SpritePart(name) {
    /**
     * Passed to SpriteTreeDownloadTask, and set only by useAppdataLandscape.
     */
    private var version = 0
    /**
     * Set only by useAppdataLandscape; while it is null, markSeasonFileOnHalfDay does nothing.
     */
    private var landscapePath: String? = null
    @JvmField
    protected var hasContainer = false
    private var seasonLoadTask: PixiRendererTask? = null
    var spriteTree: SpriteTree? = null
        protected set
    private var landscapeStub: LandscapeStub? = null
    /**
     * Set just before a load task is created and cleared in handleLoadResult; loadSeasonIfChanged
     * compares it with the wanted season to avoid starting the same load twice.
     */
    private var loadingSeasonId: String? = null
    private var seasonFadeInTimer: DelayTimer? = null
    /**
     * Alpha between 0 and 1 that applyCustomContainerAlpha copies to the container.
     */
    private var fadeAlpha = 0f
    @JvmField
    protected var useLandscapeStub: Boolean = true

    /**
     * Set when the renderer is re-created while detached, and consumed by the next doAttach.
     */
    private var pendingLoad = false

    /**
     * Set by loadStartListener and reset in onFinish; it only decides whether a missing start is
     * logged.
     */
    private var seasonLoadStarted = false

    // 1 - bundled assets, 2 - appdata landscape folder
    private var fileResidence = 1

    /** The season whose tree is shown, null until one has loaded. */
    private var seasonId: String? = null

    /** Asset folder to load the bundled seasons from instead of the landscape's own. */
    var assetRootOverride: String? = null

    override fun getHasCustomContainer(): Boolean = customContainer != null

    /**
     * Throws if a stub already exists, so callers check first. The stub starts one vector-scaled
     * pixel above the horizon and its height is landHeight minus the horizon, e.g. horizon 300,
     * vectorScale 2, landHeight 500 gives y 298 and height 200.
     */
    private fun createLandscapeStub() {
        if (landscapeStub != null) throw RuntimeException("landscapeStub is not null")
        val landscapeStub = LandscapeStub(view)
        val viewY = view.getHorizonLevelPx().toFloat()
        val parent = dob as DisplayObjectContainer
        parent.addChild(landscapeStub)
        landscapeStub.setY(viewY - 1 * vectorScale)
        landscapeStub.setWidth(view.landWidth.toFloat())
        landscapeStub.setHeight(view.landHeight - viewY)
        this.landscapeStub = landscapeStub
    }
    /**
     * Requires a loaded tree with a root, which becomes both a child of dob and the container; the
     * fade-in runs only when a stub is showing, so the tree fades over the placeholder.
     */
    private fun attachSpriteTree() {
        hasContainer = true
        val spriteTree = spriteTree ?: error("Required value was null.")
        val root = spriteTree.getRoot() ?: error("Required value was null.")
        val parent = dob as DisplayObjectContainer
        parent.addChild(root)
        setContainer(root)
        if (this.landscapeStub != null) startSeasonFadeIn()
        onSpriteTreeAttached()
    }

    protected fun onSpriteTreeAttached() {
    }

    protected fun onSpriteTreeDetached() {
    }


    /**
     * Looks the key up in the current tree; this throws when the part is detached or no tree is
     * loaded.
     */
    override fun buildDobForKeyOrNull(key: String): DisplayObject? {
        if (!isAttached) throw IllegalStateException("SeasonBook is not attached")
        var dob: DisplayObject? = null
        if (key != null) {
            val tree = spriteTree ?: error("Required value was null.")
            dob = tree.getDisplayObject(key)
        }
        return dob
    }

    private fun createBundledLoadTask(renderer: MpPixiRenderer, seasonId: String): PixiRendererTask {
        val url = buildAssetUrl(seasonId)
        return SpriteTreeDiskLoadTask(renderer, url, 4)
    }

    /**
     * Creates the download task for a season of the appdata landscape.
     */
    private fun createAppdataLoadTask(renderer: MpPixiRenderer, seasonId: String): PixiRendererTask {
        // The remote folder is the landscape root URL plus landscapePath, and the download is
        // saved under appdata/landscape/ with the same path.
        val remoteUrl = AppdataServer.LANDSCAPE_ROOT_URL + "/" + landscapePath
        val filePath = AppdataServer.buildRelativePathForLandscapeResource(landscapePath + "/" + seasonId)
        val saveAs = "appdata/landscape/" + landscapePath
        val downloadTask = SpriteTreeDownloadTask(renderer, seasonId, version, remoteUrl, saveAs)
        downloadTask.retryCount = 12
        // Usage is marked once the download starts; markSeasonFileUsage requires the text after
        // the first slash of filePath to be a season name.
        downloadTask.startedEvent.addOnce(object : EventListener<Unit> {
            override fun onEvent(value: Unit) {
                markSeasonFileUsage(filePath)
            }
        })
        // The download is registered with the landscape when it starts, once only.
        downloadTask.onStartSignal.addOnce(object : EventListener<Event> {
            override fun onEvent(value: Event) {
                landscape.addTask(downloadTask)
            }
        })
        return downloadTask
    }

    /**
     * Both kinds of task get the same start listener and finish callback, so every load ends in
     * handleLoadResult and keeps the landscape's season load count balanced.
     */
    private fun createSeasonLoadTask(renderer: MpPixiRenderer, seasonId: String): PixiRendererTask {
        val task: PixiRendererTask =
            when (fileResidence) {
                2 -> createAppdataLoadTask(renderer, seasonId)
                1 -> createBundledLoadTask(renderer, seasonId)
                else -> error("Unexpected fileResidence=$fileResidence")
            }
        task.onStartSignal.add(loadStartListener)
        task.onFinishCallback = loadFinishCallback
        return task
    }

    /**
     * Registered on the renderer's onCreated in doInit; a new renderer forces a reload of the
     * current season even if it is unchanged.
     */
    private val rendererListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            if (isAttached) {
                restartSeasonLoad()
            } else {
                pendingLoad = true
            }
        }
    }

    /**
     * The increment here is matched by the decrement in loadFinishCallback.onFinish.
     */
    private val loadStartListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            seasonLoadStarted = true
            if (isDisposed) {
                ErrorReporter.reportError(
                    IllegalStateException("SpriteTreeSeasonBook LoadTask.onStartSignal(), but part disposed")
                )
            } else {
                landscape.incrementSeasonLoadRequests()
            }
        }
    }
    private val loadFinishCallback: Task2.FinishCallback = object : Task2.FinishCallback {
        // The task must be finished and have started. It is unhooked, and seasonLoadTask and
        // loadingSeasonId are cleared before success is checked, so a failed or cancelled load
        // leaves the shown tree and seasonId as they were.
        private fun handleLoadResult() {
            val task: PixiRendererTask = seasonLoadTask ?: error("Required value was null.")
            if (task.isRunning) error(
                "seasonLoadTask is running"
            )
            val notStarted = !task.isStarted
            if (notStarted) {
                error("seasonLoadTask was not started")
            }

            val loadingSeasonId = loadingSeasonId ?: error(
                "SeasonBook, loadingSeasonId is null, skipped, this=$this"
            )
            task.onStartSignal.remove(loadStartListener)
            task.onFinishCallback = null
            seasonLoadTask = null
            this@SpriteTreeSeasonBook.loadingSeasonId = null
            if (!task.isSuccess) return
            // A tree that arrives after disposal is disposed at once instead of being shown.
            if (isDisposed) {
                (task.spriteTree ?: error("Required value was null.")).dispose()
                return
            }

            // The old tree is detached and disposed before the new one is adopted, and it is
            // attached only while the part is attached.
            seasonId = loadingSeasonId
            if (isAttached) {
                detachSpriteTree()
            }

            spriteTree?.dispose()
            spriteTree = task.spriteTree
            val info = landscape.requireLandscapeInfo()
            // A successful task without a tree is an error, thrown with the landscape id and the
            // task's state for diagnosis.
            if (spriteTree == null) {
                error(
                    "spriteTree is null, loadedSeasonId=" + loadingSeasonId + ", landscape=" + info.id + ", task.error=" + task.error + ", task.isSuccess=" + task.isSuccess + ", task.isCancelled=" + task.isCancelled
                )
            }
            if (isAttached) {
                attachSpriteTree()
            }
        }

        // The start flag is reset before the result is handled, so the next load records its own
        // start.
        override fun onFinish(event: TaskEvent) {
            if (!seasonLoadStarted) {
                Log2.info("Season load start is not recorded, path=$path")
            }
            seasonLoadStarted = false
            handleLoadResult()
            landscape.decrementSeasonLoadRequests()
        }
    }

    /**
     * Each tick adds elapsed ms divided by 600; with 16 ms ticks that is about 0.027 per tick, so
     * alpha passes 1 after 38 ticks. It is then clamped, the timer is stopped and dropped, and the
     * stub is removed.
     */
    private val fadeTimerListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            val timer = seasonFadeInTimer ?: error("Required value was null.")
            fadeAlpha += timer.getDeltaMs() / 600f
            if (fadeAlpha > 1f) {
                fadeAlpha = 1f
                timer.stop()
                timer.onTick.remove(this)
                seasonFadeInTimer = null
                if (landscapeStub != null) {
                    removeLandscapeStub()
                }
            }
            applyCustomContainerAlpha()
        }
    }

    private fun removeLandscapeStub() {
        val dob = dob as DisplayObjectContainer
        val landscapeStub = landscapeStub ?: error("Required value was null.")
        dob.removeChild(landscapeStub)
        landscapeStub.dispose()
        this.landscapeStub = null
    }

    /**
     * Stops any fade in progress and removes the tree's root from dob if it is still its child. It
     * then installs a new empty container, so the tree is not disposed here.
     */
    private fun detachSpriteTree() {
        hasContainer = false
        onSpriteTreeDetached()
        val timer = seasonFadeInTimer
        if (timer != null) {
            timer.stop()
            timer.onTick.remove(fadeTimerListener)
        }
        seasonFadeInTimer = null
        val customContainer = customContainer
        if (customContainer != null) {
            val parent = dob as DisplayObjectContainer
            if (customContainer.parent === parent) {
                parent.removeChild(customContainer)
            }
        }
        setContainer(DisplayObjectContainer())
    }

    /**
     * Marks the season file at [filePath] as used in the appdata repository.
     */
    private fun markSeasonFileUsage(filePath: String) {
        // The season is the text after the first slash, e.g. "lake/winter" gives "winter". A path
        // without a slash, or with a name that is not in SeasonMap.SEASONS, reports its parameters
        // and throws.
        val slash = filePath.indexOf("/")
        check(slash != -1) { "slash missing in path" }
        val season = filePath.substring(slash + 1)
        if (!SeasonMap.SEASONS.contains(season)) {
            ErrorReporter.setParam("season", season)
            ErrorReporter.setParam("filePath", filePath)
            throw IllegalStateException("File name is not a season")
        }

        // 12 hours or 7 days, in milliseconds
        val usageMs = if (BuildFlags.isDebug) 43200000L else 604800000L
        YoModel.appdataRepo.markFileUsage(filePath, usageMs)
    }

    /**
     * Works only for appdata landscapes with a shown season. The mark is posted to the clock
     * executor and skipped if the part has been disposed by the time it runs.
     */
    private fun markSeasonFileOnHalfDay() {
        if (seasonId == null || landscapePath == null) return

        val filePath = AppdataServer.buildRelativePathForLandscapeResource(landscapePath + "/" + seasonId)
        Clock.getExecutor().post {
            if (isDisposed) return@post
            markSeasonFileUsage(filePath)
        }
    }

    private fun applyCustomContainerAlpha() {
        val customContainer = customContainer ?: error("Required value was null.")
        customContainer.setAlpha(fadeAlpha)
    }

    /**
     * Reloads even when the season is unchanged. It detaches the current tree, shows the stub when
     * stubs are enabled, and cancels any load already in flight before starting a new one.
     */
    private fun restartSeasonLoad() {
        if (customContainer != null) detachSpriteTree()
        if (landscapeStub == null && useLandscapeStub) {
            createLandscapeStub()
        }
        val existing = seasonLoadTask
        if (existing != null) {
            // cancel the existing task
            existing.cancel()
        }

        val seasonId = resolveSeasonId()
        loadingSeasonId = seasonId
        val task = createSeasonLoadTask(getRenderer(), seasonId)
        task.start()
        seasonLoadTask = task
    }

    private fun buildAssetUrl(seasonId: String?): String {
        return "assets://" + (assetRootOverride ?: landscape.localPath) + "/" + seasonId
    }


    /**
     * Starts loading the current season unless it is already loaded or loading.
     */
    private fun loadSeasonIfChanged() {
        // For example, if winter is shown, spring is loading and winter is wanted, the spring load
        // is cancelled and the method returns without starting a load.
        val seasonId = resolveSeasonId()
        val loadingSeasonId = loadingSeasonId
        val seasonLoadTask = seasonLoadTask
        if (loadingSeasonId != null) {
            // check if the same season is loading
            if (loadingSeasonId == seasonId) return
            // cancel stale season load task
            val staleTask = seasonLoadTask ?: error("Required value was null.")
            staleTask.cancel()
            this.seasonLoadTask = null
        }
        if (this.seasonId == seasonId) {
            // no season change, all done
            return
        }
        // Every path that reaches this point has no task in flight.
        if (this.seasonLoadTask != null) error(
            "seasonLoadTask is not null, seasonId=" + seasonId
        )
        this.loadingSeasonId = seasonId
        val task = createSeasonLoadTask(getRenderer(), seasonId)
        task.start()
        this.seasonLoadTask = task
    }

    /**
     * There are three cases. A pending renderer reload restarts the load. No tree yet means a stub
     * and an empty container until a load finishes. A loaded tree is attached at once and then
     * checked against the current season.
     */
    override fun doAttach() {
        if (pendingLoad) {
            pendingLoad = false
            restartSeasonLoad()
            return
        }
        if (spriteTree == null) {
            if (useLandscapeStub) createLandscapeStub()
            // As after a detach, an empty container stands until a tree arrives.
            setContainer(DisplayObjectContainer())

        } else if (spriteTree!!.getRoot() == null) {
            error(
                "SeasonBook.doAttach(), spriteTree.getRoot() is null, skipped, seasonId=" + seasonId + ", path=" + path
            )

        } else {
            attachSpriteTree()
            loadSeasonIfChanged()
        }
    }

    /**
     * With animations disabled, the tree is shown at full alpha and the stub is dropped
     * immediately. Otherwise alpha starts at 0 and a 16 ms timer raises it.
     */
    fun startSeasonFadeIn() {
        val stage = landscape.stage ?: error("Required value was null.")
        if (stage.renderer.isAnimationDisabled()) {
            if (landscapeStub != null) removeLandscapeStub()
            fadeAlpha = 1f
            applyCustomContainerAlpha()
            return
        }


        fadeAlpha = 0f
        applyCustomContainerAlpha()
        // A leftover timer is only reported; it is replaced below without being stopped.
        if (seasonFadeInTimer != null) {
            ErrorReporter.reportError(
                IllegalStateException("seasonFadeInTimer != null")
            )
        }

        seasonFadeInTimer = DelayTimer(
            16L
        ).apply {
            onTick.add(fadeTimerListener)
            start()
        }
    }

    /**
     * The stub goes first so that detachSpriteTree only has the tree to remove.
     */
    override fun doDetach() {
        if (landscapeStub != null) {
            removeLandscapeStub()
        }
        detachSpriteTree()
    }


    override fun doHalfDayTick() {
        markSeasonFileOnHalfDay()
    }

    /**
     * A running load is cancelled. A task that is not running is unhooked, so its finish callback
     * never runs on a disposed part. The tree and the fade timer are then released.
     */
    override fun doDispose() {
        getRenderer().onCreated.remove(rendererListener)
        if (seasonLoadTask != null) {
            val task = seasonLoadTask
            Log2.debug("seasonLoadTask.isRunning()" + "=" + task!!.isRunning)
            if (task.isRunning) {
                task.cancel()
            } else {
                task.onStartSignal.remove(loadStartListener)
                task.onFinishCallback = null
            }
            seasonLoadTask = null
        }
        spriteTree?.dispose()
        spriteTree = null
        seasonFadeInTimer?.stop()
        seasonFadeInTimer?.onTick?.remove(fadeTimerListener)
        seasonFadeInTimer = null
        super.doDispose()
    }

    override fun doInit() {
        getRenderer().onCreated.add(rendererListener)
    }

    /**
     * Creates the load task but does not start it, and requires that no load is in flight. The
     * preload fails if the load takes longer than 2000 ms.
     */
    override fun doCreatePreloadTask(): Task2 {
        val seasonId = resolveSeasonId()
        if (seasonLoadTask != null) error("seasonLoadTask is not null, seasonId=" + seasonId)
        loadingSeasonId = seasonId
        val loadTask = createSeasonLoadTask(getRenderer(), seasonId)
        seasonLoadTask = loadTask
        val task = TimeoutTask(2000L, loadTask)
        task.name = "SpriteTreeSeasonBook.doCreatePreloadTask, timeoutTask"
        // A failed load does not keep the landscape from opening: the stub stands in, and the
        // download's error is left to the landscape's content watcher, where it can be retried.
        val preload = TaskBase()
        preload.setName("SpriteTreeSeasonBook.doCreatePreloadTask")
        preload.add(task, true)
        return preload
    }

    override fun applySeason() {
        loadSeasonIfChanged()
    }

    /**
     * Switches later loads to appdata downloads; fileResidence is read only when a load task is
     * created, so a load already started keeps its source.
     */
    fun useAppdataLandscape(landscape: Landscape, version: Int) {
        fileResidence = 2
        this.landscapePath = AppdataServer.resolveNativeLandscapePath(landscape.requireLandscapeInfo().id)
        this.version = version
    }

    companion object
}
