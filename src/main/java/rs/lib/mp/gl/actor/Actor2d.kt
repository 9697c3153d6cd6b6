/*
 * Wraps one content object in a container and keeps a world position (x, y, z) that is mapped to
 * the displayed x and y through an optional projector, which also scales the actor by depth.
 * Direction, mcDirection and flipX together decide in updateScale whether the x scale is mirrored.
 * A ticker calls tick while the actor plays, and tick forwards to the current script. runScript
 * and runNextScript keep one running script and at most one pending script, which starts when the
 * current one finishes or at controlPoint. Pointer motion records the drag start, may start a drag
 * script and goes to an Actor2dScript, and a release without a drag becomes a tap.
 */
package rs.lib.mp.gl.actor

import settings.AppSettings
import log.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.script.Script
import projection.Projector
import timing.Ticker
import math.IntMath

open class Actor2d(
    content: DisplayObject?,
) : DisplayObjectContainer() {

    /**
     * Sizes the actor by the content bounds, the hit area is never smaller than the given size.
     * -1 stands for the default minimal size.
     */
    @JvmOverloads
    fun autoSizeAndHitArea(minWidth: Int = -1, minHeight: Int = -1) {
        // With the default of -1 the minimum is the DPI scale times 30, truncated, e.g. a DPI
        // scale of 2 gives 60.
        val minW = if (minWidth == -1) (AppSettings.getDpiScale() * 30).toInt() else minWidth
        val minH = if (minHeight == -1) (AppSettings.getDpiScale() * 30).toInt() else minHeight
        val bounds = MutablePoint()
        // The point's x and y are then used as the content's width and height in local units.
        DisplayUtil.getTotalBounds(this.content, bounds)
        // width and height are stored in the parent's units, so the local bounds are multiplied by
        // the actor's scale.
        width = bounds.x * scale
        height = bounds.y * scale
        // The minimum is divided by the scale to bring it into local units, e.g. minW 60 at scale
        // 2 gives at least 30.
        bounds.x = IntMath.max(bounds.x, minW / scale)
        bounds.y = IntMath.max(bounds.y, minH / scale)
        // The hit rectangle is centred on the actor's origin.
        hitRect = Rect2(-bounds.x / 2, -bounds.y / 2, bounds.x, bounds.y)

    }

    companion object {
        const val EVENT_EXIT = "exit"

        @JvmStatic
        fun getDobZ(dob: DisplayObject): Float {
            // Actors are compared by their world z, other display objects by their pseudoZ.
            if (dob is Actor2d) return dob.getWorldZ()
            return dob.pseudoZ
        }
    }

    /**
     * _script is the running script and nextScript the one waiting for it to finish or for
     * controlPoint.
     */
    private var _script: Script? = null
    private var nextScript: Script? = null
    private var _direction = 2

    /**
     * The direction the content faces as drawn; updateScale mirrors the actor when direction
     * differs from it.
     */
    private var mcDirection: Int = 2

    /**
     * When true, updateScale inverts the mirror decision.
     */
    private var flipX: Boolean = false

    private var _worldX = 0.0f

    private var _worldY = 0.0f

    private var _worldZ = 0.0f

    // Kotlin property views of the state that the getters and setters below keep.
    var worldX: Float
        @JvmName("worldXProperty") get() = getWorldX()
        @JvmName("worldXPropertySet") set(value) { setWorldX(value) }
    var worldY: Float
        @JvmName("worldYProperty") get() = getWorldY()
        @JvmName("worldYPropertySet") set(value) { setWorldY(value) }
    var worldZ: Float
        @JvmName("worldZProperty") get() = getWorldZ()
        @JvmName("worldZPropertySet") set(value) { setWorldZ(value) }
    var direction: Int
        @JvmName("directionProperty") get() = getDirection()
        @JvmName("directionPropertySet") set(value) { setDirection(value) }
    var script: Script?
        @JvmName("scriptProperty") get() = getScript()
        @JvmName("scriptPropertySet") set(value) { setScript(value) }
    var width: Float
        @JvmName("widthProperty") get() = getWidth()
        @JvmName("widthPropertySet") set(value) { setWidth(value) }
    var height: Float
        @JvmName("heightProperty") get() = getHeight()
        @JvmName("heightPropertySet") set(value) { setHeight(value) }
    val dragStartPoint: MutablePoint?
        @JvmName("dragStartPointProperty") get() = getDragStartPoint()
    var createDragScript: Function1<Actor2d, Actor2dScript>?
        @JvmName("createDragScriptProperty") get() = getCreateDragScript()
        @JvmName("createDragScriptPropertySet") set(value) { setCreateDragScript(value) }

    val container: DisplayObjectContainer
        @JvmName("containerProperty") get() = getContainer()

    var isPlay: Boolean
        @JvmName("isPlayProperty") get() = isPlay()
        @JvmName("setPlayProperty") set(value) { setPlay(value) }

    /**
     * A local matrix (see TransformMatrix) that stands for the one built from position, scale and
     * rotation while it is set, e.g. a creature swinging under its parachute.
     */
    var customTransform: FloatArray? = null

    /**
     * Called after customTransform's values change.
     */
    fun customTransformUpdated() {
        updateWorldTransform()
    }

    /**
     * While customTransform is set, its first six values replace the matrix built from position,
     * scale and rotation.
     */
    override fun getLocalTransform(out: FloatArray) {
        val t = customTransform
        if (t == null) {
            super.getLocalTransform(out)
            return
        }
        t.copyInto(out, 0, 0, 6)
    }

    val zScale: Float
        @JvmName("zScaleProperty") get() = getZScale()

    /**
     * 1 or -1 as the actor faces along or against the x axis (see DirectionUtil.sign).
     */
    val directionSign: Float
        get() = util.DirectionUtil.sign(getDirection()).toFloat()

    /**
     * When true, doAdded and setWorldZ move the actor among its siblings by depth.
     */
    var isZOrderUpdateEnabled: Boolean = false
        set(value) {
            field = value
        }

    private var locationTransform: LocationTransform? = null

    @JvmField
    var vx = 0.0f

    @JvmField
    var vy = 0.0f

    @JvmField
    var vz = 0.0f

    /**
     * On a change the listener is removed from the old projector and added to the new one only if
     * the actor has a parent, because doAdded and doRemoved attach and detach it otherwise.
     */
    var projector: Projector? = null
        set(projector) {
            if (field == projector) return
            // The change listener follows the projector while the actor is added to a parent.
            field?.onChange?.remove2(this.onYProjectionChange)
            field = projector
            if (this.parent != null) {
                projector?.onChange?.add2(this.onYProjectionChange)
            }
        }

    /**
     * The tick listener is always removed from the old ticker, and it is attached to the new one
     * only while the actor plays; setPlay adds or removes it later.
     */
    var ticker: Ticker? = null
        set(value) {
            if (field == value) return
            field?.onTick?.remove2(this.onTickerTick)
            field = value
            if (value == null) return
            if (this.isPlay()) {
                value.onTick.add2(this.onTickerTick)
            }
        }
    private var _scaleY: Float = 1f
    private var _scaleX: Float = 1f
    private var isPlaySimulation: Boolean = false

    /**
     * Content of the actor
     */
    @JvmField
    var content: DisplayObject

    @JvmField
    var onControlPoint = Signal<Any?>()

    @JvmField
    var onDisposed: Signal<Any?>

    /**
     * A null content throws here; the content becomes a child only in doAdded.
     */
    init {
        if (content == null) throw RuntimeException("dob is null")
        this.content = content
        onControlPoint = Signal<Any?>()
        onDisposed = Signal<Any?>()
    }


    protected open fun doExited() {}

    /**
     * lastMs is the ticker's time value passed by onTickerTick.
     */
    open fun tick(lastMs: Long) {
        if (this._script != null) {
            this._script!!.tick(lastMs)
        }
    }

    /**
     * Dispatches onControlPoint and then tries to start the pending script.
     */
    fun controlPoint() {
        startPendingScript()
    }

    protected open fun doPlayChange(value: Boolean) {}


    /**
     * The content is added on each add and removed again in doRemoved; depth ordering runs before
     * the parent's add handling.
     */
    override fun doAdded() {
        this.addChild(this.content)
        if (this.isZOrderUpdateEnabled) {
            this.updateZOrder()
        }
        super.doAdded()
        this.projector?.onChange?.add2(this.onYProjectionChange)
    }

    /**
     * Setting ticker to null detaches the tick listener through its setter; the pending script is
     * dropped without being cancelled, while a running current script is cancelled and then
     * detached.
     */
    override fun doDispose() {
        if (this.ticker != null) {
            this.ticker = null
        }
        if (this.nextScript != null) {
            this.nextScript = null
        }
        if (this._script != null) {
            val script: Script = this._script!!
            if (script.isRunning) {
                script.cancel()
            }
            this.setScript(null)
        }
        val event = Actor2dEvent("disposed", this)
        this.onDisposed.dispatch(event)
    }


    /**
     * Returns the stored x scale, which leaves out depth scale and mirroring, unlike getScaleX.
     */
    override fun getScale(): Float {
            return this._scaleX
        }
    override fun setScale(scale: Float) {
            this._scaleY = scale
            this._scaleX = scale
            this.updateScale()
        }

    /**
     * Returns the applied x scale, including depth scale and the mirror sign.
     */
    override fun getScaleX(): Float {
            return super.getScaleX()
        }
    override fun setScaleX(scaleX: Float) {
            this._scaleX = scaleX
            this.updateScale()
        }

    override fun getScaleY(): Float {
            return super.getScaleY()
        }
    override fun setScaleY(scaleY: Float) {
            this._scaleY = scaleY
            this.updateScale()
        }

    /**
     * Mirrors only when direction differs from mcDirection and direction is 1 or 2, inverted by
     * flipX. For example, direction 1, mcDirection 2, flipX false, projector scale 0.5 and _scaleX
     * 2 give an x scale of -1 and, with _scaleY 2, a y scale of 1.
     */
    private fun updateScale() {
        val direction = this.getDirection()
        val mcDir = this.mcDirection
        val flipDir = direction != mcDir
        var neededFlip = flipDir && (this.getDirection() == 1 || this.getDirection() == 2)
        neededFlip = if (flipX) !neededFlip else neededFlip
        val scale = this.projector?.scaleAt(worldZ) ?: 1f
        val sign = if (neededFlip) -1 else 1
        super.setScaleX(_scaleX * scale * sign)
        super.setScaleY(_scaleY * scale)
    }

    /**
     * Returns 1 when there is no projector.
     */
    fun getZScale(): Float {
        return this.projector?.scaleAt(worldZ) ?: 1f
    }

    fun getAx(): Float {
        return this.ax
    }

    fun setAx(ax: Float) {
        this.ax = ax
    }

    fun getTargetVx(): Float {
        return this.targetVx
    }

    fun setTargetVx(targetVx: Float) {
        this.targetVx = targetVx
    }

    fun getDragStartPoint(): MutablePoint? {
        return this._dragStartPoint
    }

    /**
     * onPressChange fires only when the stored point changes by ==.
     */
    private fun updateDragStartPoint(p: MutablePoint?) {
        if (this._dragStartPoint == p) return
        this._dragStartPoint = p
        this.onPressChange.dispatch(null)
    }

    /**
     * True between a press and its release.
     */
    fun isPressed(): Boolean {
        return this._dragStartPoint != null
    }

    private var dragScript: Actor2dScript? = null
    fun getCreateDragScript(): Function1<Actor2d, Actor2dScript>? {
        return this._createDragScript
    }

    fun setCreateDragScript(factory: Function1<Actor2d, Actor2dScript>?) {
        this._createDragScript = factory
    }

    /**
     * Function that creates script that is activated on press
     */
    private var _createDragScript: Function1<Actor2d, Actor2dScript>? = null
    /**
     * Returns the applied x scale, so it includes depth scale and the mirror sign.
     */
    fun getDobScale(): Float {
        return super.getScaleX()
    }


    /**
     * While idle, runNextScript starts its script at once instead of waiting for the current one.
     */
    private var isIdle = false
    fun isIdle(): Boolean {
        return this.isIdle
    }

    fun setIdle(value: Boolean) {
        this.isIdle = value
    }

    /**
     * Reapplies depth ordering and scale for the current z; updateZOrder runs here even when
     * isZOrderUpdateEnabled is false.
     */
    fun reflectZ() {
        this.updateZOrder()
        this.updateScale()
    }

    /**
     * The getter returns the displayed x; the setter unprojects the value at the current z into
     * world x, and setWorldX projects it back.
     */
    var screenX: Float
        get() = super.x
        set(value) {
            val p = this.projector
            if (p != null) {
                this.setWorldX(p.unprojectX(value, this._worldZ))
            } else {
                this.setWorldX(value)
            }
        }

    var screenY: Float
        get() = super.y
        set(value) {
            val p = this.projector
            if (p != null) {
                this.setWorldY(p.unprojectY(value, this._worldZ))
            } else {
                this.setWorldY(value)
            }
        }

    /**
     * Writes the displayed x without touching world x, until a later change of world x or z
     * projects it again.
     */
    fun setDobX(dobX: Float) {
        super.x = dobX
    }

    fun setDobY(dobY: Float) {
        super.y = dobY
    }

    fun getWorldX(): Float {
        return this._worldX
    }

    fun getWorldY(): Float {
        return this._worldY
    }

    fun getWorldZ(): Float {
        return this._worldZ
    }

    /**
     * Returns early on an equal value, so the same x does not project again even after the
     * projector changed.
     */
    fun setWorldX(x: Float) {
        if (this._worldX == x) return
        this._worldX = x
        val p = this.projector
        if (p != null) {
            super.x = p.projectX(x, this._worldZ)
        } else {
            super.x = x
        }
    }

    fun setWorldY(y: Float) {
        if (this._worldY == y) return
        this._worldY = y
        val p = this.projector
        if (p != null) {
            super.y = p.projectY(y, this._worldZ)
        } else {
            super.y = y
        }
    }

    /**
     * With a projector, both displayed x and y are projected again at the new depth; without one,
     * z changes only ordering and scale.
     */
    fun setWorldZ(z: Float) {
        if (this._worldZ == z) return
        this._worldZ = z
        val p = this.projector
        if (p != null) {
            super.x = p.projectX(this.getWorldX(), z)
            super.y = p.projectY(this.getWorldY(), z)
        }

        if (this.isZOrderUpdateEnabled) {
            this.updateZOrder()
        }
        this.updateScale()
    }

    open fun getDirection(): Int {
        return this._direction
    }

    open fun setDirection(value: Int) {
        if (this._direction == value) return
        this._direction = value
        this.updateScale()
    }

    fun isFlipX(): Boolean {
        return this.flipX
    }

    /**
     * onFlipX is dispatched after the scale has been updated.
     */
    fun setFlipX(value: Boolean) {
        if (this.flipX == value) return
        this.flipX = value
        this.updateScale()
        this.onFlipX.dispatch(null)
    }

    /**
     * Casts the content, so it fails when the content is not a container.
     */
    fun getContainer(): DisplayObjectContainer {
        return this.content as DisplayObjectContainer
    }

    fun getWidth(): Float {
        return this._width
    }

    fun setWidth(width: Float) {
        this._width = width
    }

    fun getHeight(): Float {
        return this._height
    }

    fun setHeight(height: Float) {
        this._height = height
    }

    open fun isPlaySimulation(): Boolean {
        return this.isPlaySimulation
    }

    open fun setPlaySimulation(value: Boolean) {
        this.isPlaySimulation = value
    }

    open fun isPlay(): Boolean {
        return this._isPlay
    }

    /**
     * The tick subscription follows the play state, the current script gets the same state, and
     * doPlayChange is skipped while the actor is being added to the stage.
     */
    open fun setPlay(value: Boolean) {
        if (this._isPlay == value) return
        this._isPlay = value
        if (value) {
            this.ticker?.onTick?.add2(this.onTickerTick)
        } else {
            this.ticker?.onTick?.remove2(this.onTickerTick)
        }
        this.syncScriptPlay()
        if (!this.isAddingToStage()) {
            this.doPlayChange(value)
        }
    }

    /**
     * Order: the subclass hook first, then the current script if it is an Actor2dScript, then
     * onTap.
     */
    fun tap(e: PixiEvent) {
        doTap(e)
        val currentScript = this._script
        if (currentScript is Actor2dScript) {
            currentScript.tap(e)
        }
        this.onTap.dispatch(e)
    }

    protected open fun doTap(e: PixiEvent) {}

    /**
     * Undoes doAdded: the content is removed if still attached, and the projector listener is
     * detached.
     */
    override fun doRemoved() {
        if (this.content.parent != null) this.removeChild(this.content)
        this.projector?.onChange?.remove2(this.onYProjectionChange)
        super.doRemoved()
    }

    /**
     * With autodispose, removal from the stage disposes the actor once.
     */
    override fun doStageRemoved() {
        super.doStageRemoved()
        if (this.autodispose) {
            if (!this.isDisposed) {
                this.dispose()
            }
        }
    }

    /**
     * Dispatches onExit and, if toDisposeOnExit is set, disposes the actor unless it is already
     * disposed.
     */
    fun exited() {
        doExited()
        val ev = Actor2dEvent(EVENT_EXIT, this)
        this.onExit.dispatch(ev)
        if (this.toDisposeOnExit) {
            if (!this.isDisposed) dispose()
        }
    }

    /**
     * Copies the play-simulation flag and starts the script at once, replacing any current one;
     * runNextScript does neither of these.
     */
    fun runScript(s: Script) {
        s.setPlaySimulation(this.isPlaySimulation())
        queueScript(s, false)
    }

    fun runNextScript(s: Script) {
        queueScript(s, true)
    }

    /**
     * A script that is already current or pending is ignored, and any other pending script is
     * cancelled. The new one waits only if the current script is running and the actor is not
     * idle.
     */
    private fun queueScript(s: Script, canWait: Boolean) {
        if (this._script === s) return
        if (this.nextScript === s) return
        if (this.nextScript != null) {
            this.nextScript!!.cancel()
            this.nextScript = null
        }
        val currentScript: Script? = this._script
        if (canWait && currentScript != null && currentScript.isRunning && !this.isIdle) {
            this.nextScript = s
        } else {
            this.startScript(s)
        }
    }

    /**
     * A current script that is not running leaves the pending one waiting.
     */
    private fun startPendingScript() {
        this.onControlPoint.dispatch(null)
        val pendingScript = this.nextScript ?: return
        val currentScript = this._script

        if (currentScript != null) {
            if (!currentScript.isRunning) return
            // Cancelling may finish the script; onScriptFinish then clears _script but does not
            // start the pending script, because the finished script was cancelled.
            currentScript.cancel()
            if (this._script != null) {
                // script can prevent stopping
                return
            }
        }
        this.nextScript = null
        this.startScript(pendingScript)
    }

    /**
     * The current script is detached before it is cancelled, so its finish event no longer matches
     * the current script and does not start the pending one.
     */
    private fun startScript(s: Script) {
        val currentScript = this._script
        if (currentScript != null) {
            this.setScript(null)
            currentScript.cancel()
        }
        this.setScript(s)
        s.start()
    }

    fun getScript(): Script? {
        return this._script
    }

    /**
     * Moves the finish listener from the old script to the new one and pushes the play state to
     * the new one.
     */
    fun setScript(script: Script?) {
        if (this._script == script) return
        this._script?.onFinishSignal?.remove2(this.onScriptFinish)
        this._script = script
        this._script?.onFinishSignal?.add2(this.onScriptFinish)
        this.syncScriptPlay()
    }

    private fun syncScriptPlay() {
        val value = this.isPlay()
        if (this._script != null) {
            this._script!!.setPlay(value)
        }
    }

    /**
     * Looks backwards past visible siblings with lower depth, then forwards past those with higher
     * depth, so a higher z ends at a lower index. Invisible siblings and non-actors whose pseudoZ
     * is NaN are skipped. For example, sibling depths [5, 3, self 4]: index 1 has z 3, lower than
     * 4, so newIx becomes 1; index 0 has z 5, so the scan stops.
     */
    fun updateZOrder() {
        val parent = this.parent ?: return

        val child = this
        val childIx = parent.children.indexOf(this)
        if (childIx == -1) Log2.error("child is not inside parent")
        var newIx = childIx
        var i = childIx

        while (i != 0) {
            --i
            val dob = parent.getChildAt(i)
            if (!dob.isVisible) continue
            val actor = dob as? Actor2d
            val z = if (actor != null) {
                actor.worldZ
            } else {
                if (dob.pseudoZ.isNaN()) continue
                dob.pseudoZ
            }
            if (child.worldZ > z) {
                newIx = i
            } else {
                break
            }
        }

        val len = parent.children.size
        i = childIx
        while (i != len - 1) {
            ++i
            val dob = parent.getChildAt(i)
            if (!dob.isVisible) continue
            val actor = dob as? Actor2d
            val z = if (actor != null) {
                actor.worldZ
            } else {
                if (dob.pseudoZ.isNaN()) continue
                dob.pseudoZ
            }
            if (child.worldZ < z) {
                newIx = i
            } else {
                break
            }
        }

        if (childIx == newIx) return
        parent.addChildAt(child, newIx)
    }

    /**
     * Returns 1 for directions 2 and 3 and -1 for all others.
     */
    fun getDirectionSign(): Int {
        return if (this.getDirection() != 2 && this.getDirection() != 3) {
            -1
        } else {
            1
        }
    }

    fun isDragged(): Boolean {
        return this.isHorizontalDragged() || this.isVerticalDragged()
    }

    fun isHorizontalDragged(): Boolean {
        return this.isHorizontalDragged
    }

    fun setHorizontalDragged(value: Boolean) {
        this.isHorizontalDragged = value
    }

    fun isVerticalDragged(): Boolean {
        return this.isVerticalDragged
    }

    fun setVerticalDragged(value: Boolean) {
        this.isVerticalDragged = value
    }

    fun getMcDirection(): Int {
        return this.mcDirection
    }

    fun setMcDirection(mcDirection: Int) {
        if (this.mcDirection == mcDirection) return
        this.mcDirection = mcDirection
        this.updateScale()
    }

    /**
     * Stops propagation on every event; the drag flags from the last move decide at release
     * whether a tap fires.
     */
    override fun doMotion(e: PixiEvent) {
        e.propagationStopped = true
        when {
            e.isPress() -> {
                this.updateDragStartPoint(MutablePoint(e.getX(), e.getY()));
                this.isHorizontalDragged = false;
                this.isVerticalDragged = false;
                // A new drag script is created only when none is active; its finish callback
                // clears dragScript so the next press can create another.
                if (this.dragScript == null) {
                    val create = this._createDragScript
                    if (create != null) {
                        val newScript = create(this)
                        newScript.setOnFinishCallbackFun { this.dragScript = null }
                        this.dragScript = newScript
                        newScript.start()
                    }
                }
            }
            e.isMove() -> {
                // A captured move counts as a horizontal drag.
                this.isHorizontalDragged = e.isCaptured()
                this.isVerticalDragged = e.isVerticalDrag
            }
            e.isRelease() -> {
                this.updateDragStartPoint(null);
            }
        }
        this.syncScriptPlay();

        var s = this._script;
        if (s is Actor2dScript) {
            (s as Actor2dScript).motion(e)
        }
        if (e.isRelease() && !this.isDragged()) {
            tap(e);
        }
    }

    fun setLocationTransform(t: LocationTransform) {
    }

    private var _isPlay: Boolean = true
    private var _dragStartPoint: MutablePoint? = null
    private var ax = 0.toFloat()
    private var targetVx = 0.toFloat()
    private var isHorizontalDragged: Boolean = false
    private var isVerticalDragged: Boolean = false
    private var _width = 0f
    private var _height = 0f

    @JvmField
    var autodispose = false

    /**
     * Should dispose on exit
     */
    @JvmField
    var toDisposeOnExit = true

    @JvmField
    var onPressChange = Signal<Any?>()

    @JvmField
    val onExit = Signal<Any?>()

    @JvmField
    var onFlipX: Signal<Any?> = Signal<Any?>()

    @JvmField
    var onTap: Signal<Any?> = Signal<Any?>()

    /**
     * Set to true to hold on press.
     */
    @JvmField
    var toHoldOnPress = false

    /**
     * Only y is projected again on a projector change, using the current world y and z.
     */
    private val onYProjectionChange = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            val projector = projector ?: throw IllegalStateException("Required value was null.")
            super@Actor2d.y = projector.projectY(getWorldY(), getWorldZ())
        }

    }

    /**
     * Ignores ticks after disposal and passes the ticker's time value to tick.
     */
    private val onTickerTick = object : EventListener<Event> {
        private fun onTickerEvent(event: Event) {
            if (this@Actor2d.isDisposed) return
            val ticker = ticker ?: throw IllegalStateException("Required value was null.")
            val elapsed = ticker.time
            this@Actor2d.tick(elapsed)
        }

        override fun onEvent(event: Event) {
            onTickerEvent(event as Event)
        }
    }

    /**
     * Removes itself from the finished script and ignores any script that is no longer current. A
     * cancelled script does not start the pending one; otherwise the pending script starts.
     */
    private val onScriptFinish = object : EventListener<Any?> {
        private fun onScriptEvent(event: Script.ScriptEvent) {
            val finishedScript = event.script
            finishedScript.onFinishSignal.remove2(this)
            if (getScript() !== finishedScript) return
            setScript(null)
            if (finishedScript.isCancelled) {
                return
            }
            val nextScript = this@Actor2d.nextScript
            if (nextScript != null) {
                this@Actor2d.nextScript = null
                startScript(nextScript)
            }
        }

        override fun onEvent(event: Any?) {
            onScriptEvent(event as Script.ScriptEvent)
        }
    }
}
