/*
 * Models a landscape as a tree of parts, each holding a parent, ordered children and an optional
 * display object (dob) that is either found by path in the parent's container or created and
 * inserted there. The lifecycle runs init() (landscape, context, doInit, children, preload task),
 * then start(), then attach()/detach(), and ends with dispose(), and each step recurses into
 * children. Subclasses hook in through the protected do* methods, which this class calls at fixed
 * points. A child attaches only once isPreloaded is set, either at once when it has no preload
 * task or later by PreloadFinishListener. Parallax distance is inherited from the nearest ancestor
 * that sets it, up to landscape.layers, and is cached per part and invalidated down the tree.
 */
package yo.lib.mp.gl.landscape.core

import landscape2.LandscapeContext
import landscape2.ChangeFlags as LandscapeContextDelta
import app.bridge.ErrorReporter
import log.Log2
import math.FloatUtils
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBase
import rs.lib.mp.task.TimeoutTask
import app.sound.SoundManager
import app.weather.landscape.WeatherStage
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Base class for landscape building block.
 */
open class LandscapePart {
    /**
     * Assigned in init() from landscape.context, so reading it before init() throws.
     */
    lateinit var context: LandscapeContext
    /**
     * Evaluated once through lazy, so the first read fixes the value; a read made before parent is
     * set caches null.
     */
    open val viewOrNull: LandscapeView? by lazy {
        parent?.viewOrNull
    }

    /**
     * Also cached on first read; throws when no part up the parent chain supplies a view.
     */
    val view: LandscapeView by lazy {
        viewOrNull ?: throw IllegalStateException("Required value was null.")
    }

    var parent: LandscapePart? = null

    fun requireParent(): LandscapePart = parent ?: throw IllegalStateException("Required value was null.")

    /**
     * List order is the order in which init, start, attach, layout and events reach the children;
     * add(index, child) controls it.
     */
    var children = ArrayList<LandscapePart>()
    /**
     * Cache flag for isParallaxSetInDescendant(); once it is set, the stored result is returned
     * without walking children.
     */
    private var isParallaxSetInDescendantValid = false
    private var _isParallaxSetInDescendant = false

    /**
     * Dispatched on detachment from landscape.
     */
    val onDetach = Signal()

    /**
     * Name of the part, shown by toString()
     */
    var name: String? = null

    /**
     * Path to DisplayObject of this part
     */
    protected var path: String? = null

    /**
     * When true and the dob found at path is not a container, doAttachDob() wraps it in a new
     * container that takes over its position and name.
     */
    var wantContainer = false

    /**
     * Vector X coordinate of the part, multiplied by the view vector scale
     */
    public var vectorX = Float.NaN

    /**
     * Vector Y coordinate of the part, multiplied by the view vector scale
     */
    var vectorY = Float.NaN


    /**
     * DisplayObject of this part
     */
    public var dob: DisplayObject? = null

    /**
     * Comes from the constructor or, failing that, is copied from the parent in init().
     */
    lateinit var landscape: Landscape

    /**
     * Created when the path is not found in the container
     */
    protected var createdDob: DisplayObject? = null

    /**
     * If set, then children will be attached to it
     */
    protected var customContainer: DisplayObjectContainer? = null


    /**
     * Name of a sibling dob in the container; a created dob is inserted at that sibling's index,
     * ANCHOR_FIRST puts it at index 0, and null appends it.
     */
    private val anchor: String?


    /**
     * Distance in meters, multiplied by pixels per meter to get pseudo-z
     */
    open var distance: Float = Float.NaN
        set(value) {
            // Compares with FloatUtils.isEqual, so a value equal to the current one leaves the
            // field untouched.
            if (!FloatUtils.isEqual(field, value)) {
                field = value
            }
        }


    /**
     * Screen depth; while attached, setting it also derives distance in meters, e.g. pseudoZ 200
     * with 4 pixels per meter gives distance 50. When unattached, attach() does the same
     * conversion later.
     */
    var pseudoZ = Float.NaN
        set(value) {
            field = value
            if (isAttached) {
                val pixelsPerMeter = view.projector.pixelsPerMeter
                // A NaN scale would turn distance into NaN, so this fails early with the path in
                // the message.
                if (pixelsPerMeter.isNaN()) throw IllegalStateException(
                    "LandscapePart.set-pseudoZ(), pixelsPerMeter is null, path=" + this.path
                )
                distance = field / pixelsPerMeter
            }
        }


    /**
     * True while the part is attached
     */
    public var isAttached = false

    /**
     * Set as the last step of dispose().
     */
    var isDisposed = false

    /**
     * Has start() been called?
     */
    var isStarted = false

    private var isInitialized = false

    /**
     * Set by opened(); from then on attachShallow() forwards opened() to the children of a part
     * that attaches later.
     */
    private var wasOpened = false

    /**
     * True when the preload task has finished or there is none
     */
    var isPreloaded = false
        /**
         * Set by init() when there is no preload task, or by PreloadFinishListener on success.
         */
        internal set

    /**
     * Preload task created in init()
     */
    protected var preloadTask: Task2? = null

    /**
     * Position of the dob taken when it was attached; it is the base that parallax offsets are
     * added to, and detachDob() restores it.
     */
    private var initialLocation: MutablePoint? = null
    /**
     * True when no dob existed at path, or when the one found is a container with no children
     * other than a TextureBitmap.
     */
    var isEmpty = false
        private set
    /**
     * When set, the vertical pan offset in doReflectParallax() uses this distance instead of the
     * inherited parallax distance.
     */
    protected var yParallaxDistance = Float.NaN
    /**
     * When set, doReflectParallax() stretches dob.scaleY by the gap between this distance's
     * vertical offset and the dob's own.
     */
    private var nearParallaxDistance = Float.NaN
    /**
     * Height measured through DisplayUtil.heightOf at attach; it is the divisor of the parallax
     * scaleY.
     */
    private var initialHeight = 0f

    /**
     * Defines if this sprite is visible
     */
    var visible = true
        set(b) {
            if (field == b) return

            field = b
            // Showing a part attaches it only if the parent is attached and preloading is done;
            // otherwise a later attach of the parent or the preload listener does it. Showing a
            // part that has no parent throws.
            if (b) {
                var parent = parent
                if (parent == null) {
                    throw IllegalStateException("Required value was null.")
                }
                if (parent.isAttached && isPreloaded) {
                    attach()
                }
            } else if (isAttached) {
                // Hiding detaches the part, then hides the dob at path in the parent's container,
                // because detach() may leave a dob found by path in the tree.
                detach()
                hideDob()
            }
        }
    /**
     * When false, attach() skips doContentAttach() and attachChildren(), and the container getter
     * requires a customContainer.
     */
    protected var isAutoContentContainer = true


    /**
     * timeout for preload task, -1 means no timeout, ignored if there is no task
     */
    protected var preloadTaskTimeoutMs: Long = -1


    /**
     * Changing the value drops the cached inherited distance of this part and of every descendant
     * that has no distance of its own.
     */
    open var parallaxDistance = Float.NaN
        set(distance) {
            if (field == distance) return
            field = distance
            invalidateDobParallax(this)
        }
    /**
     * Cached result of requestDobParallaxDistance(), valid while isDobParallaxDistanceValid is
     * true.
     */
    private var dobParallaxDistance = Float.NaN
    private var isDobParallaxDistanceValid = false


    open fun isPlay() = landscape.isPlay()


    /**
     * Reaches every child, whether attached or not.
     */
    fun halfDayTick() {
        doHalfDayTick()
        for (i in 0 until children.size) {
            children[i].halfDayTick()
        }
    }


    /**
     * Init state of the part
     */
    fun init() {
        // init() may run once per part; add() and the children loop check isInitialized to avoid
        // calling it twice.
        if (isInitialized) throw IllegalStateException("init() called for the second time")
        // A part built without a landscape takes its parent's, so the parent must already have
        // one.
        if (!this::landscape.isInitialized) {
            val parent = parent
            if (parent == null) {
                throw IllegalStateException("Required value was null.")
            }
            landscape = parent.landscape
        }
        isInitialized = true
        // Set before doInit() so that overrides can use context.
        context = landscape.context
        doInit()
        // Children run init after this part's doInit(); children that add() already initialized,
        // which happens when doInit() adds them, are skipped.
        for (i in 0 until children.size) {
            val part = children[i]
            if (part.isInitialized) continue
            part.init()
        }

        // Created after the children are initialized; a null task marks the part as preloaded at
        // once.
        val task: Task2? = doCreatePreloadTask()
        preloadTask = task
        if (task == null) {
            isPreloaded = true
        }
        if (task != null) {
            if (!task.hasName()) {
                task.setName("LandscapePart.preloadTask, path=" + this.path)
            }
            // addOnce, so the listener runs for a single finish of the task.
            task.onFinishSignal.addOnce(PreloadFinishListener(task, this))
        }
    }

    private fun setInitialLocation(x: Float, y: Float) {
        // Reuses the existing point object when there is one.
        val initialLocation = initialLocation ?: MutablePoint(x, y)
        initialLocation.x = x
        initialLocation.y = y
        this.initialLocation = initialLocation
    }

    /**
     * Override to return a task that preloads part resources.
     */
    protected open fun doCreatePreloadTask(): Task2? {
        return null;
    }


    /**
     * Starts the part, attaches it when the parent is attached, then starts children.
     */
    fun start() {
        if (isStarted) {
            Log2.info("LandscapePart.start(), second time call")
            return
        }
        // doStart() runs before any attach, so overrides of doStart() see the part still detached.
        startShallow()
        val parent = parent
        if (parent == null) {
            throw IllegalStateException("Required value was null.")
        }
        // Attaching happens only under an attached parent; a hidden part instead has its dob at
        // path hidden.
        if (parent.isAttached) {
            if (visible) {
                // Children are not attached here; each child's own start() below attaches it
                // because this part is now attached.
                attachShallow()
                doContentAttach()
            } else {
                hideDob()
            }
        }
        for (i in 0 until children.size) {
            val part = children[i]
            if (part.isStarted) continue
            part.start()
        }
        // Runs after the children have started, so doAfterAttach() sees them attached.
        if (parent.isAttached) {
            doAfterAttach()
        }
    }

    /**
     * Starts only this part; attach() uses it for a part that gets attached before start().
     */
    private fun startShallow() {
        if (isStarted) {
            Log2.info("LandscapePart.startShallow(), second time call")
            return
        }
        doStart()
        isStarted = true
    }

    /**
     * Override this to load/init part resources.
     * All parents of this part are already initialized.
     */
    protected open fun doInit() {}

    protected open fun doStart() {}

    fun layout() {
        // No layout before start; recursion then goes only to attached, visible children.
        if (!isStarted) return
        doLayout()
        for (i in 0 until children.size) {
            val part = children[i]
            if (!part.isAttached || !part.visible) continue
            part.layout()
        }
    }

    protected open fun doLayout() {}

    /**
     * Called after the landscape was opened.
     */
    fun opened() {
        // This part goes before its children, and only attached children receive the call.
        doOpened()
        for (part in children) {
            if (!part.isAttached) continue
            part.opened()
        }
        wasOpened = true
    }

    protected open fun doOpened() {}

    /**
     * Switches play mode of the part and its attached children.
     * @param isPlay
     */
    open fun setPlay(isPlay: Boolean) {
        // The mode reaches this part first, then attached children, which pass it on to their own
        // attached children.
        doPlay(isPlay)
        for (i in 0 until children.size) {
            val part = children[i]
            if (!part.isAttached) continue
            part.setPlay(isPlay)
        }
    }


    protected open fun doPlay(play: Boolean) {}

    /**
     * Called when the landscape context changes.
     * @param delta
     */
    fun landscapeContextChange(delta: LandscapeContextDelta) {
        // A detached part and its whole subtree ignore the change; attached children each repeat
        // this check.
        if (!isAttached) return
        doLandscapeContextChange(delta)
        for (i in 0 until children.size) {
            children[i].landscapeContextChange(delta)
        }
    }

    protected open fun doLandscapeContextChange(delta: LandscapeContextDelta)
    {
    }


    /**
     * Returns true if the event was handled by this part or one of its descendants.
     */
    fun specialEvent(event: String): Boolean {
        // Depth-first and in child order; the first handler that returns true stops the search.
        if (doSpecialEvent(event)) return true
        for (i in 0 until children.size) {
            if (children[i].specialEvent(event)) return true
        }
        return false
    }

    protected open fun doSpecialEvent(event: String): Boolean {
        return false
    }

    /**
     * Attaches the part, its DisplayObject and its children.
     */
    open fun attach() {
        // A missing parent is reported but does not stop attaching.
        if (parent == null) {
            val debug = ErrorReporter.Debug
            debug.setParam("this", this.toString())
            debug.reportException(IllegalStateException("parent is null"))
        }
        // Starts only this part, so that layout() at the end, which returns early on unstarted
        // parts, takes effect.
        if (!isStarted) {
            startShallow()
        }

        if (isAttached) {
            Log2.info("LandscapePart.attach(), second call")
            return
        }
        // Converts a pseudoZ set while detached into meters, e.g. 120 at 3 pixels per meter gives
        // distance 40.
        if (!pseudoZ.isNaN()) {
            distance = pseudoZ / view.projector.pixelsPerMeter
        }

        attachShallow()

        // Without the auto content container, subclasses attach content and children themselves,
        // for example through setContainer().
        if (isAutoContentContainer) {
            doContentAttach()
            attachChildren()
        }
        // Runs after the content and children are attached, followed by layout of the now attached
        // subtree.
        doAfterAttach()
        layout()
    }

    protected open fun doContentAttach() {}

    /**
     * Attach all children
     */
    protected fun attachChildren() {
        // Only visible, preloaded, unattached children are attached; a child that is still
        // preloading is attached later by PreloadFinishListener.
        for (i in 0 until this.children.size) {
            val part = children[i]
            if (part.visible) {
                if (!part.isAttached && part.isPreloaded) {
                    part.attach()
                }
            } else {
                part.hideDob()
            }
        }
    }

    protected open fun doAfterAttach() {}

    open fun detach() {
        // isAttached is cleared first, so repeated calls made during detaching return here.
        if (!isAttached) {
            Log2.info("LandscapePart.detach(), part is not attached")
            return
        }
        isAttached = false
        // Children go first, then onDetach listeners and doDetach(), and the dob goes last, while
        // children no longer use it as their container.
        detachChildren()
        onDetach.dispatch(null)
        doDetach()
        if (dob != null) {
            detachDob()
        }
    }

    protected open fun doContentDetach() {}

    /**
     * Detach self's children, but not self's DisplayObject.
     */
    protected fun detachChildren() {
        // Walks a copy of the list, so changes to children made while a child detaches do not
        // shift the walk.
        val size = this.children.size
        val list = ArrayList<LandscapePart>(size)
        var i = 0
        while (i < size) {
            list.add(children.get(i))
            i += 1
        }
        var j = 0
        while (j < size) {
            val part = list.get(j)
            if (part.isAttached) {
                part.detach()
            }
            j += 1
        }
    }

    private fun attachDob() {
        // A dob that is still set means the part is already attached through it, so no second
        // lookup or creation takes place.
        if (dob  != null) {
            Log2.info("LandscapePart.attachDob(), sprite is already attached, this=" + this)
            return
        }
        doAttachDob()
    }

    protected open fun doAttachDob() {

        // With no path there is no dob, and the container getter falls back to the parent's
        // container.
        val path = path ?: return  // nothing to attach

        var parent = parent
        if (parent == null) {
            throw IllegalStateException("Required value was null.")
        }
        var container: DisplayObjectContainer = parent.container

        var localPath = path

        // Only the first slash splits the path: for "a/b" the container named "a" is looked up in
        // the parent's container and then the child "b" inside it; "a/b/c" looks for a child named
        // "b/c".
        val isNested = localPath.indexOf("/") != -1
        if (isNested) {
            val nesetedDobPath = localPath.substring(localPath.indexOf("/") + 1)
            var dobName = localPath.substring(0, localPath.indexOf("/"))
            val nestedContainer = DisplayUtil.findByPath(container, dobName)
            if (nestedContainer !is DisplayObjectContainer) {
                Log2.info("LandscapePart.doAttachDob(), parent is not container")
                return
            }
            container = nestedContainer
            localPath = nesetedDobPath
        }
        var dob: DisplayObject? = container.getChildByNameOrNull(localPath)

        var existingDob: DisplayObject? = dob
        isEmpty = existingDob == null
        val viewOrNull = viewOrNull
        // Outside a view with a projector, one pixel per meter is used, so pseudoZ equals
        // distance.
        var pixelsPerMeter = viewOrNull?.let {
            if (it.hasProjector) it.projector.pixelsPerMeter
            else 1F
        } ?: 1F

        // An existing dob is reused in place; it is wrapped only when a container is wanted and it
        // is not one.
        if (dob != null) {
            val isContainer = dob is DisplayObjectContainer
            if (!isContainer && wantContainer) {
                val customContainer = DisplayObjectContainer()
                customContainer.x = dob.x
                customContainer.y = dob.y
                customContainer.name = dob.name
                if (isContainer) {
                    customContainer.isInteractive = dob.isInteractive
                }

                // The wrapper is inserted at the original's index, so the drawing order among
                // siblings stays the same.
                val srcObjectIndex = container.children.indexOf(dob)
                dob.x = 0f
                dob.y = 0f
                dob.name = LandscapePart.WRAPPED_CONTENT_NAME
                customContainer.addChild(dob)
                container.addChildAt(customContainer, srcObjectIndex)
                dob = customContainer
            }
            // Recomputed on the final dob, so a wrapper is never empty because it holds the
            // original.
            isEmpty =
                dob is DisplayObjectContainer && dob !is TextureBitmap && dob.children.size == 0
            dob.visible = true

            // Depth in pixels is distance times scale, e.g. 50 m at 4 pixels per meter gives
            // pseudoZ 200.
            if (!distance.isNaN()) {
                dob.pseudoZ = distance * pixelsPerMeter
            }
            this.dob = dob

        } else {
            // A created dob is kept in createdDob and reused on later attaches; doCreateDob()
            // returning null throws.
            dob = createdDob
                ?: (doCreateDob() ?: throw IllegalStateException("Required value was null.")).also { createdDob = it }

            if (!distance.isNaN()) {
                dob.pseudoZ = distance * pixelsPerMeter
            }

            this.dob = dob

            if (!distance.isNaN()) {
                dob.pseudoZ = distance * pixelsPerMeter
            }

            // Vector coordinates are scaled by the view's vectorScale, e.g. vectorX 10 at scale 2
            // puts x at 20.
            if (viewOrNull != null) {
                val pixelsToVectorGroupScale = viewOrNull.vectorScale

                if (!vectorX.isNaN()) {
                    dob.x = vectorX * pixelsToVectorGroupScale
                }
                if (!vectorY.isNaN()) {
                    dob.y = vectorY * pixelsToVectorGroupScale
                }
            }
            // The created dob is given the lookup name, so a later lookup by path finds it.
            dob.name = localPath

            // With children [sky, hills, trees] and anchor "hills", index 1 puts the dob just
            // before hills; a missing anchor gives index 2, just before the last child.
            when {
                anchor == null -> container.addChild(dob)
                anchor == LandscapePart.ANCHOR_FIRST -> container.addChildAt(dob, 0)
                else -> {
                    val anchorDob = container.getChildByNameOrNull(anchor)
                    var index = container.children.size - 1
                    if (anchorDob == null) {
                        Log2.info(
                            "LandscapePart.doAttachDob(), anchor not found, path=" + path + ", anchor=" + anchor
                        )
                    } else {
                        index = container.children.indexOf(anchorDob)
                        if (index == -1) {
                            Log2.info("LandscapePart, anchorIndex = -1, path=" + path + ", anchor=" + anchor)
                            index = container.children.size - 1
                        }
                    }
                    container.addChildAt(dob, index)
                }
            }
        }

        // Recorded after the dob is placed, so it is the base that doReflectParallax() offsets
        // from.
        setInitialLocation(dob!!.x, dob.y)
        val attachedDob = this.dob
        if (attachedDob == null) throw IllegalStateException("Required value was null.")

        initialHeight = DisplayUtil.heightOf(attachedDob)
    }

    /**
     * Default creates an empty container; overrides may return null, and doAttachDob() then
     * throws.
     */
    protected  open fun  doCreateDob() : DisplayObject?  {
        return DisplayObjectContainer()
    }

    private fun detachDob() {
        // Requires an attached dob; detach() checks this before calling.
        val dob : DisplayObject = dob ?: throw IllegalStateException("Required value was null.")
        // Removing the dob is left to doDetachDob(), then parallax movement is undone by restoring
        // the initial position.
        doDetachDob()
        val initialLocation = initialLocation
        if (initialLocation != null) {
            dob.x = initialLocation.x
            dob.y = initialLocation.y

        }
        // Clearing dob lets a later attachDob() look it up or reuse it again.
        this.dob = null
    }

    protected open fun doDetachDob() {
        // Only a created dob is removed; a dob found by path stays in its container.
        val dob = createdDob
        if (dob != null) {
            val parent = dob.parent
            parent?.removeChild(dob)
        }
    }

    /**
     * Hides the DisplayObject found at the path in the parent container.
     */
    private fun hideDob() {
        // The lookup goes by path in the parent's container, so it works even when the part was
        // never attached; a parent is required.
        var localPath = path ?: return
        val c = DisplayUtil.findByPath(requireParent().container, localPath)

        c?.visible = false

    }

    protected open fun doDetach() {}

    open fun dispose() {
        // Order: detach, dispose children, doDispose(), then leave the parent, which finds this
        // part already detached.
        if (isAttached) {
            detach()
        }
        removeAll()
        doDispose()
        parent?.remove(this)
        parent = null
        isDisposed = true
    }


    protected open fun doDispose() {}

    /**
     * True if this part or one of its ancestors has a custom container.
     * @return
     */
    open fun getHasCustomContainer(): Boolean {
        // Answers true as soon as this part or an ancestor has customContainer; otherwise it
        // climbs, and a part with no parent throws.
        if (customContainer == null) {
            var parent = parent
            if (parent == null) {
                throw IllegalStateException("Required value was null.")
            }
            if (!parent.getHasCustomContainer()) {
                return false
            }
        }
        return true
    }

    /**
     * Set this object as custom container
     */
    fun setContainer(ob: DisplayObjectContainer) {
        // Setting the same container again is a no-op.
        if (customContainer === ob) {
            return
        }

        // Replacing a container first detaches children and content from the old one.
        customContainer?.let {
            detachChildren()
            doContentDetach()
        }

        customContainer = ob
        // Content and children are attached again only if this part is attached and the new
        // container already has children.
        if (isAttached && ob.children.size != 0) {
            doContentAttach()
            attachChildren()
        }
    }

    val container: DisplayObjectContainer
        get() {

            // Non-auto parts must have a custom container; the failure reports the landscape id
            // before throwing.
            if (!isAutoContentContainer) {
                val custom: DisplayObjectContainer? = customContainer
                if (custom == null) {
                    val debug = ErrorReporter.Debug
                    val info: LandscapeInfo? = landscape.getLandscapeInfo()
                    debug.setParam("landscape", info?.id)
                    throw IllegalStateException("container is null unexpectedly, this=$this")
                }
                return custom
            }

            // Order of choice: custom container, then own dob, then the parent's container, which
            // a part without a path always uses.
            var c = customContainer ?: dob ?: requireParent().container
            if (c is DisplayObjectContainer) {
                return c
            } else {
                throw IllegalStateException()
            }
        }

    public fun requireDob(): DisplayObject {
        if (dob == null) {
            throw IllegalStateException("Required value was null.")
        }
        return dob!!
    }

    fun buildDobForKey(key: String): DisplayObject {
        // Delegates up the parent chain until some part overrides buildDobForKeyOrNull(), and
        // throws if the result is null.
        return buildDobForKeyOrNull(key) ?: throw IllegalStateException("Required value was null.")
    }

    open fun buildDobForKeyOrNull(key: String): DisplayObject? {
        return requireParent().buildDobForKeyOrNull(key)
    }

    /**
     * Returns true if this landscape part has descendant that has parallax set
     * @return
     */
    fun isParallaxSetInDescendant(): Boolean {
        // The result is computed once per part: true when any child sets parallaxDistance or has a
        // descendant that does, walked depth-first with an early stop.
        if (isParallaxSetInDescendantValid) {
            return _isParallaxSetInDescendant
        }
        var result = false

        val k = children.size

        for (i in 0 until k) {
            val part: LandscapePart = children[i]
            result = !part.parallaxDistance.isNaN() || part.isParallaxSetInDescendant()
            if (result) break

        }
        _isParallaxSetInDescendant = result
        isParallaxSetInDescendantValid = true
        return result
    }

    /**
     * Parallax distance of this part or of the nearest ancestor below the layers part that has one.
     */
    protected fun requestDobParallaxDistance(): Float {
        if (isDobParallaxDistanceValid) {
            return dobParallaxDistance
        }
        // Layers is the boundary of inheritance: it returns NaN for itself, and the walk stops
        // there after reading its value.
        var m = landscape.layers
        if (this === m) {
            return Float.NaN
        }

        var result: Float = parallaxDistance
        var current: LandscapePart = this
        // E.g. this part NaN, parent NaN, grandparent 300 gives 300, which is cached. The layers
        // part must be an ancestor, or requireParent() throws at the root.
        while (result.isNaN() && current !== m) {
            current = current.requireParent()
            result = current.parallaxDistance
        }
        dobParallaxDistance = result
        isDobParallaxDistanceValid = true
        return result
    }


    /**
     * Apply parallax for this dob
     */
    open fun reflectParallax() {
        doReflectParallax()
    }

    /**
     * Without a dob there is nothing to move.
     */
    protected open fun doReflectParallax() {
        val dob = dob ?: return

        val dobParallaxDistance = requestDobParallaxDistance()
        var p = view.getPanOffset(dobParallaxDistance)

        val location = initialLocation
        if (location != null) {

            // Horizontal position is the initial x plus the pan offset at the inherited distance.
            dob.x = (location.x + p.x)
            if (!yParallaxDistance.isNaN()) {
                p = view.getPanOffset(yParallaxDistance)
            }
            dob.y = location.y + p.y
            // scaleY with parallax
            val dobY = p.y
            if (!nearParallaxDistance.isNaN()) {
                val pv2 = view.getPanOffset(nearParallaxDistance)
                // E.g. initialHeight 100, own offset y 10 and near offset y 30 give scaleY (30 -
                // 10 + 100) / 100 = 1.2.
                var scale = pv2.y - dobY + initialHeight
                scale /= initialHeight
                dob.scaleY = scale
            }
        } else {
            // Without a recorded initial location the dob is placed at the pan offset itself.
            dob.x = (p.x)
            dob.y = (p.y)
        }
    }


    protected fun setDistanceColorTransform(dob: DisplayObject?, distance: Float) {
        // A null dob is reported and skipped instead of thrown.
        if (dob == null) {
            ErrorReporter.Debug.reportException(IllegalArgumentException("ob is null"))
            return
        }
        setDistanceColorTransform(dob, distance, "ground")
    }

    protected fun setDistanceColorTransform(dob: DisplayObject, distance: Float, backgroundName: String) {
        // context fills the dob's transform for the given distance and background name, and the
        // dob then applies it.
        val transform = dob.requestColorTransform()
        context.findColorTransform(transform, distance, backgroundName)
        dob.applyColorTransform()
    }

    override fun toString(): String {
        if (name != null) {
            return super.toString() + ", name=" + name
        } else {
            return super.toString()
        }
    }

    val soundManager: SoundManager
        get() {
            return landscape.context.soundManager
        }

    /**
     * Throws when the landscape has no stage.
     */
    val stage: Stage
        get() {
            return landscape.stage ?: throw IllegalStateException("Required value was null.")
        }

    open val vectorScale: Float
        get() = view.vectorScale

    fun getRenderer(): MpPixiRenderer {
        return context.renderer
    }

    /**
     * The JVM getter name differs so it does not clash with getRenderer().
     */
    val renderer: MpPixiRenderer
        @JvmName("rendererProperty") get() = getRenderer()

    fun getYostage(): WeatherStage {
        return landscape.yoStage
    }

    /**
     * landscape may be null here; init() then copies it from the parent.
     */
    constructor(landscape: Landscape?, path: String?, anchor: String? = null) {
        this.path = path
        this.anchor = anchor
        if (landscape != null) {
            this.landscape = landscape
        }
    }

    @JvmOverloads
    constructor(path: String? = null, anchor: String? = null) : this(null, path, anchor)

    fun add(child: LandscapePart) {
        this.add(-1, child)
    }

    /**
     * Moves the child from its previous parent, then brings it up to this part's state: init,
     * start, and attach if preloaded. A visible child of an attached parent is already attached by
     * its start(), so the last check then skips.
     */
    fun add(index: Int, child: LandscapePart) {
        val previousParent = child.parent
        previousParent?.remove(child)

        if (index != -1) {
            children.add(index, child)
        } else {
            children.add(child)
        }

        child.parent = this
        if (isInitialized && !child.isInitialized) {
            child.init()
        }
        if (isStarted && !child.isStarted) {
            child.start()
        }
        if (isAttached && !child.isAttached && child.isPreloaded) {
            child.attach()
        }
    }

    fun remove(child: LandscapePart) {
        // A part that is not this part's child is ignored.
        if (child.parent !== this) {
            return
        }
        child.let {
            // Detached before leaving the list, so its dob and children are taken down while it
            // still has a parent.
            if (it.isAttached) {
                it.detach()
            }
            val index: Int = children.indexOf(it)
            if (index != -1) {
                children.removeAt(index)
            } else {
                Log2.info("LandscapePart.remove(), child not found in parent array.")
            }
            it.parent = null
            // Report-only check: something in the detach chain attached it again.
            if (it.isAttached) {
                val debug = ErrorReporter.Debug
                debug.setParam("child", it.toString())
                debug.reportException(IllegalStateException("child is attached after removal"))
            }
        }
    }

    /**
     * Disposes all children
     */
    fun removeAll() {
        // Always disposes the first child; dispose() removes it from this list through remove().
        // After 1001 disposals the loop stops with a log line.
        var count = 1000
        do {
            val isEmpty = children.size == 0
            if (isEmpty) break

            children.get(0).dispose()
            count--
            if (count < 0) {
                Log2.info("infinite loop in LandscapePart")
                break
            }
        } while (true)
        // Replaces the list, so the part ends with no children even if the loop was cut short.
        children = ArrayList<LandscapePart>()
    }

    private fun attachShallow() {
        if (isAttached) {
            Log2.info("LandscapePart.attachShallow(), second call")
            return
        }
        if (parent == null) {
            val debug = ErrorReporter.Debug
            debug.setParam("this", this.toString())
            debug.reportException(IllegalStateException("parent is null"))
        }
        // Marked attached before attachDob(), so doAttach() overrides see the part attached with
        // its dob in place.
        isAttached = true
        attachDob()
        doAttach()
        children.forEach {
            // If this part was already opened, its children receive opened() now, since they
            // missed the earlier call.
            if (wasOpened) {
                it.opened()
            }
        }
    }

    protected open fun doAttach() {}

    protected open fun doHalfDayTick() {}

    /**
     * With no child tasks, this part's own task is returned unchanged and may be null; otherwise a
     * TaskBase groups the own task with every child's composite task.
     */
    fun requestCompositePreloadTask(): Task2? {
        var task = preloadTask
        var compositeTask: TaskBase? = null

        for (i in 0 until children.size) {
            val childTask = children[i].requestCompositePreloadTask()
            if (childTask != null) {
                if (compositeTask == null) {
                    val newTask = TaskBase()
                    newTask.setName("LandscapePart.requestCompositePreloadTask(), c, LandscapePart=" + this)
                    if (task != null) {
                        newTask.add(task)
                    }
                    task = newTask
                    compositeTask = newTask
                }
                // A child whose preload fails is taken out of the landscape by its
                // PreloadFinishListener; the rest of the landscape opens without it.
                compositeTask.add(childTask, true)
            }
        }

        // A timeout of -1 means the task is returned without a TimeoutTask wrapper.
        return if (preloadTaskTimeoutMs != -1L && task != null) {
            TimeoutTask(preloadTaskTimeoutMs, task)
        } else task
    }

    /**
     * Runs once when the part's preload task finishes: success marks the part preloaded and
     * attaches it under an attached parent if it is visible; failure removes it from its parent.
     */
    private class PreloadFinishListener(val preloadTask: Task2, val part: LandscapePart) : (Any?) -> Unit {
        override fun invoke(value: Any?) {
            if (preloadTask.isSuccess()) {
                part.isPreloaded = true
                part.preloadTask = null
                val parent = part.parent
                if (parent != null && parent.isAttached && part.visible && !part.isAttached) {
                    part.attach()
                }
            } else {
                // requireParent() throws if the part was already removed before its task finished.
                val parent = part.requireParent()
                parent.remove(part)
            }
        }
    }

    companion object {
        /**
         * Name given to the original dob after it is wrapped in a container.
         */
        const val WRAPPED_CONTENT_NAME = "content"
        const val ANCHOR_FIRST = "#first"

        /**
         * Invalidates the cached dob parallax distance of the part and of children that inherit it.
         */
        private fun invalidateDobParallax(part: LandscapePart) {
            part.dobParallaxDistance = Float.NaN
            part.isDobParallaxDistanceValid = false
            val children = part.children
            val k = children.size
            for (index in 0 until k) {
                val child = children[index]
                if (child.parallaxDistance.isNaN()) {
                    invalidateDobParallax(child)
                }
            }
        }
    }

}
