package app.layout2

import settings.AppSettings
import gesture.VelocityTracker
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import i18n.Strings
import core.Clock
import app.bridge.ErrorReporter.Debug
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.pixi.RsMotionEvent
import timer.DelayTimer

/**
* A touch-driven scroll controller for lists (horizontal or vertical).
*
* Listens to the motion events of a `DisplayObjectContainer` and turns drag gestures into
* position updates, tracking the drag speed with `VelocityTracker`. When a drag ends, the
* scroller keeps moving and settles on a cell boundary, driven by a per-frame timer.
*
* **RTL support** -- when `reversed` is true and the current locale is RTL, the position
* and the cell boundaries are mirrored.
*/
class ListScroller {
	fun attach(ob: DisplayObjectContainer) {
		target = ob;
		ob.onMotion.add2(motionListener);
	}

	fun detach() { 
		val ob = target ?: return;
		ob.onMotion.remove2(motionListener); 
	}

	fun updateOffsetFromIndex() {
		// Content offsets are negative in normal order and positive in reversed RTL mode.
		val sign = if (reversed && Strings.isRtl) 1 else -1;
		var idx = index.toFloat();
		if (idx <= 0) {
			snapOffset = 0f;
			idx = 0f;
		} else if (idx >= (itemCount - pageSize)) {
			idx = (itemCount - pageSize).toFloat();
			snapOffset = endOffset;
		} else {
			snapOffset = 0f;
		}
		setPosition(sign * Math.max(0f, idx * (itemSize + gap)) + snapOffset);
	}

	/** Cleans up timers and listeners. Call when the scroller is no longer needed. */
	fun dispose() { momentumTimer.tick.remove2(frameListener); momentumTimer.stop(); detach(); }

	private var target:DisplayObjectContainer? = null;
	private var dragging = false;
	private var dragAxisLocked = false;
	private var dragStartPointer: MutablePoint? = null;
	private lateinit var dragStartContentPoint: MutablePoint;
	private var velocity = 0f;
	private var springVelocity = 0f;
	private val momentumTimer = DelayTimer(16);
	private var lastFrameTime = 0L;
	/**
	 * Exact pixel-offset target for the animation. When `NaN`, the scroller settles
	 * on the nearer of the cell boundaries computed at drag start.
	 */
	private var targetPosition = Float.NaN;
	/**
	 * Cell index requested via [scrollToIndex] or [scrollToPage], or -1.
	 */
	private var pendingIndex = -1;
	private var scrollLimit = 0f;
	/**
	 * Temporary used to swap [showIndex] and [targetIndex] in reversed RTL mode.
	 */
	private var savedIndex = 0;
	private var notifyOnDragEnd = false;
	private var dragStartIndex = -1;

	private val frameListener = object:EventListener<Event> {
		override fun onEvent(value:Event?) { 
			handleTick();
			// Checks the tick runs on the expected thread after each frame step.
			checkNotNull(Clock.threadController()).eventListener.ensureThread();
		}
	};

	init {
		momentumTimer.tick.add2(frameListener);
	}

	private val motionListener = object:EventListener<RsMotionEvent> {
		override fun onEvent(value:RsMotionEvent?) {
			val ob = checkNotNull(target);
			if(!ob.isVisible()) return;
			val e = value as RsMotionEvent;
			// Propagation is stopped per the flag; a move during an active drag resets it to
			// false.
			e.propagationStopped = propagateEvent;
			if(e.isDown()) handleDragStart(e)
			else if(e.isMove()) handleDragMove(e)
			else if(e.isUp()) handleDragEnd();
		}
	};

	private val startEvent = Signal();
	@JvmField var positionEvent = Signal();
	@JvmField var indexEvent = Signal();
	private val dragEndEvent = Signal();
	private val motionEndEvent = Signal();
	@JvmField var propagateEvent = false;
	private var enabled = true;
	@JvmField var topBlocked = false;
	@JvmField var bottomBlocked = false;
	@JvmField var leftBlocked = false;
	@JvmField var rightBlocked = false;

	/**
	 * Reverses the scroll direction so the list scrolls right-to-left.
	 * Only active when `Strings.isRtl` is also true -- in LTR locales the flag has no effect.
	 */
	@JvmField var reversed = false;
	
	private var scrollMode = 2;
	private var horizontal = true;

	/** Scroll content offset in pixels. */
	private var position = 0f;

	/** Total number of items in the list. */
	private var itemCount = -1;

	/** Size of each item in pixels along the scroll axis. */
	private var itemSize = 0f;

	/** Number of items fitting in the viewport. */
	@JvmField var pageSize = 0;

	/**
	 * Explicit viewport length in pixels. When 0 (default), the item size is used as the viewport length.
	 */
	private var viewportOverride = 0f;

	/** Extra offset applied at the snapped "end" position for partial page alignment. */
	private var endOffset = 0f;

	/** Spacing in pixels between successive items. */
	private var gap = 0f;

	/** Overscroll elasticity distance in pixels (0 = hard stop). */
	private var elasticity = 40f;

	/** Current end-of-list snap offset in pixels. */
	private var snapOffset = 0f;

	/** Current cell index. */
	private var index = 0;

	/**
	 * Cell boundaries computed at drag start, used as settle targets when no
	 * exact target position is set.
	 */
	private var showIndex = -1;
	private var targetIndex = -1;

	private val dragVelocityTracker = VelocityTracker();

	/**
	 * Per-frame momentum step. A spring pulls the position toward the target position,
	 * or toward the nearer drag-start cell boundary when no target is set. On arrival the
	 * timer stops, the index is updated and [motionEndEvent] is dispatched.
	 */
	private fun handleTick() {
		val reversed = this.reversed && Strings.isRtl;
        val k = if(reversed) 1 else -1;
		val currentTime = Clock.now();
        val deltaTime = currentTime - lastFrameTime;
        lastFrameTime = currentTime;
        var position = this.position;
        var nextBorderPosition = this.targetPosition;
        var nextPosition = nextBorderPosition;
        var nextTopBorderPosition = Float.NaN;
        var nextBottomBorderPosition = Float.NaN;
		if(nextBorderPosition.isNaN()) {
			// Top boundary is clamped so the settle point never scrolls past the last full
			// viewport; e.g. 10 items of 100 with a 300 viewport caps it at -700.
			nextTopBorderPosition = -min(showIndex * (itemSize + gap), itemCount * (itemSize + gap) - this.viewportLength);
			nextBottomBorderPosition = -max(targetIndex * (itemSize + gap), 0f);
			if(reversed) {
				nextBottomBorderPosition = min(targetIndex * (itemSize + gap), itemCount * (itemSize + gap) - this.viewportLength);
				nextTopBorderPosition = showIndex * (itemSize + gap);
			}
			// Settles on whichever drag-start boundary is closer; if the top boundary is NaN the
			// bottom one is used.
			nextPosition = if(nextTopBorderPosition.isNaN() || abs(position - nextBottomBorderPosition) < abs(position - nextTopBorderPosition)) nextBottomBorderPosition else nextTopBorderPosition;
		}
		// Spring strength is proportional to the remaining distance and divided by the scale so
		// the feel matches across screen densities, since displacement multiplies the scale back
		// in.
		springVelocity = (nextPosition - position) * 0.00004f / AppSettings.scale;
		velocity = velocity + springVelocity * deltaTime;
		val displacement = velocity * AppSettings.scale * deltaTime;

		var isMotionSettled = velocity == 0f && springVelocity == 0f;
		if(nextBorderPosition.isNaN()) {
			// The stop line depends on the direction of travel, so crossing the boundary being
			// moved toward ends the motion.
			if(!nextTopBorderPosition.isNaN() && velocity < 0f) nextBorderPosition = nextTopBorderPosition;
			if(!nextBottomBorderPosition.isNaN() && velocity > 0f) nextBorderPosition = nextBottomBorderPosition;
		}
        // Overshoot check: if this frame's step would reach or pass the stop line, the position is
        // clamped to it and motion ends instead of oscillating.
        if(if(displacement >= 0f) position + displacement >= nextBorderPosition else position + displacement <= nextBorderPosition) {
			position = nextBorderPosition;
			isMotionSettled = true;
		}

        if(isMotionSettled) {
			momentumTimer.stop();
			setPosition(position);
			springVelocity = 0f;
			velocity = 0f;
            // Index is recomputed from the final position for free settling, and for single-cell
            // pages when a cell was requested.
            if((pageSize == 1 && pendingIndex != -1) || targetPosition.isNaN()) {
                // The 0.99 bias rounds up any fractional cell, so a position of -2.5 cells with
                // itemSize+gap 100 (position -250, k -1) gives floor(2.5+0.99)=3; only exact
                // multiples keep their index.
                val newIndex = floor((k * position / (itemSize + gap)).toDouble() + 0.99).toInt();
                if(index != newIndex) setIndex(newIndex);
            }
			// Request state is cleared on every settle so the next drag starts with boundary
			// settling.
			pendingIndex = -1;
			targetPosition = Float.NaN;
			motionEndEvent.dispatch(null);
			return;
		}

		setPosition(this.position + displacement);
	}

	private fun handleDragMove(event:RsMotionEvent) {
		val reversed = this.reversed && Strings.isRtl;
		if(dragging) event.propagationStopped = false;
		val ob = checkNotNull(target);
		val startPt = dragStartPointer ?: return;
		dragVelocityTracker.addMove(event);
		val pos = if(horizontal) event.getX() else event.getY();
		val c = if(horizontal) event.getY() else event.getX();
		val dx = pos - startPt.x;
		val dy = c - startPt.y;
		// The threshold must be passed on the main axis before dragging starts; cross-axis motion
		// past it can lock the drag out.
		val moved = abs(dx) > AppSettings.dragThreshold;
		if(abs(dy) > AppSettings.dragThreshold) {
			val v = dy < 0 && !topBlocked || dy > 0 && !bottomBlocked;
			if(v) dragAxisLocked = true
			else dragAxisLocked = false
		}
		// Both direction checks are gated by the threshold.
		val canDrag = moved && (dx < 0 && !leftBlocked || dx > 0 && !rightBlocked);
		if (!dragAxisLocked && enabled) if(canDrag && !dragging) {
			dragging = true;
			ob.dragged();
			val se = ScrollEvent();
			se.setFlag(true);
			startEvent.dispatch(se);
		}
		if(!dragging) return;
		var newY = dragStartContentPoint.x + dx;
		val amplitude = elasticity;
		// Lower limit is minus the content length beyond the viewport; in reversed mode the range
		// is mirrored to run from 0 to that length.
		var h = -(itemCount * (itemSize + gap) - viewportLength);
        var endPosition = 0f;
		if (reversed) {
			scrollLimit = h;
			endPosition = -h;
			h = 0f;
		}

		// Past either end the content follows the finger with exponential damping
		if(newY > endPosition) {
			val d = newY - endPosition;
			// Exponential damping never exceeds the elasticity: with elasticity 40, a 40 px
			// overdrag shows as about 25 px.
			if(elasticity != 0f) newY = endPosition + (amplitude * (1.0 - exp((-d / amplitude).toDouble()))).toFloat();
			else newY = endPosition;
		}
		// The lower side has no zero check, so elasticity 0 here gives 0/0 and a NaN position.
		if(newY < h) {
			val d = h - newY;
			newY = h - (amplitude * (1.0 - exp((-d / amplitude).toDouble()))).toFloat();
		}
		setPosition(newY);
	}

	private fun handleDragStart(event:RsMotionEvent) {
		val reversed = this.reversed && Strings.isRtl;
        val k = if(reversed) 1 else -1;
		dragAxisLocked = false;
        // A touch during momentum continues as a drag right away and keeps the previous settle
        // boundaries.
        dragging = momentumTimer.isRunning();
		momentumTimer.stop();
		dragStartPointer = MutablePoint(if(horizontal) event.getX() else event.getY(), if(horizontal) event.getY() else event.getX());
		dragStartContentPoint = MutablePoint(position, 0f);
		dragVelocityTracker.startTracking(event);
		if(dragging) return;
        // Same round-up rule as the tick: a partially scrolled cell counts as the next index.
        val currentIndex = floor(k * position / (itemSize + gap) + 0.99f).toInt();
        dragStartIndex = currentIndex;
        // Settle boundaries lie one page ahead and one page back, clamped to the list; reversed
        // RTL swaps them.
        showIndex = min(pageSize + currentIndex, itemCount - 1);
        targetIndex = max(currentIndex - pageSize, 0);
		if (reversed) {
            savedIndex = targetIndex;
            targetIndex = showIndex;
            showIndex = savedIndex;
        }
	}

	/** Ends an active drag and kicks off coasting momentum. */
	private fun handleDragEnd() {
		dragVelocityTracker.reset();
        dragStartPointer = null;

        // Taps that never became drags only notify when enabled by the flag.
        if(!dragging) { if (notifyOnDragEnd) dragEndEvent.dispatch(null); return }

        this.dragging = false;
		this.dragAxisLocked = false;
		lastFrameTime = Clock.now();

        velocity = dragVelocityTracker.computeVelocity();
		// Minimum flick speed scales with half a page of content, divided by density scale, so
		// short flicks still reach the next page.
		val minVelocity = (pageSize * (itemSize + gap) / 2 * 2.5f) / 322f / AppSettings.scale;

		// Small non-zero flick speeds are raised to the minimum speed
        if(abs(velocity) < minVelocity && abs(velocity) > 0.001) velocity = minVelocity * (if(velocity > 0) 1 else -1)
		momentumTimer.start();
	}

    private val viewportLength get() = if(this.viewportOverride == 0f) itemSize else viewportOverride;

	fun setPosition(value:Float) { if(position == value) return; position = value; positionEvent.dispatch(null); }
	fun getVelocity(): Float = velocity

	fun setIndex(value:Int) { if(index == value) return; index = value; if (itemSize != 0f) updateOffsetFromIndex(); indexEvent.dispatch(null); }
	fun setGap(value:Float) { if(gap == value) return; gap = value; }
	fun setElasticity(value:Float) { if(elasticity == value) return; elasticity = value; }

	val itemSize_:Float get() = itemSize;
    val motionEndEvent_:Signal<Any?> get() = motionEndEvent;
    val startEvent_:Signal<Any?> get() = startEvent;
    val velocity_:Float get() = velocity;
    fun scrollTo(animationTarget:Float) {
		this.targetPosition = animationTarget;
		velocity = 0f;
		lastFrameTime = Clock.now();
        momentumTimer.start();
        val se = ScrollEvent();
        se.setFlag(pendingIndex != -1);
        startEvent.dispatch(se);
    }

	fun scrollToIndex(cellIndex:Int) {
        val reversed = this.reversed && Strings.isRtl;
		val viewportLength = if(this.viewportOverride == 0f) itemSize else viewportOverride;
		var leadingPad = itemSize / 2;
		var overflow = 0f;
		// First and last cells get no half-cell padding, so they align flush with the viewport
		// edges.
		if(cellIndex == 0 || cellIndex == itemCount - 1) leadingPad = 0f;
		var cellOffset = cellIndex * (itemSize + gap) + position;
		if (reversed) cellOffset = viewportLength + position - (cellIndex + 1) * (gap + itemSize);
		// Overflow is how far the cell plus padding sticks out past either edge; scrolling by it
		// brings the cell just into view.
		if(cellOffset + itemSize + leadingPad > viewportLength) overflow = cellOffset + itemSize + leadingPad - viewportLength
		else if(cellOffset - leadingPad < 0) overflow = cellOffset - leadingPad;
		this.pendingIndex = cellIndex;
		scrollTo(position - overflow);
	}

	fun scrollToPage(page:Int) { this.scrollToIndex(page * pageSize) }
	fun setEnabled(value:Boolean) { this.enabled = value; }
	fun setItemCount(value:Int) { if(itemCount == value) return; itemCount = value; }
	fun setItemSize(value:Float) { if(itemSize == value) return; itemSize = value; }
	fun setEndOffset(value:Float) { if(endOffset == value) return; endOffset = value; }
	fun getPosition(): Float { return position; }
	fun getIndex(): Int { return index; }
	// Mode 1 scrolls vertically, any other mode horizontally
	fun setScrollMode(mode:Int) { if(scrollMode == mode) return; scrollMode = mode; horizontal = mode != 1; dragVelocityTracker.setMode(mode); }
	fun setViewportLength(value:Float) { if(viewportOverride == value) return; viewportOverride = value; }

	/** Returns -1 if the cell starts before the view, 1 if it ends past the view, else 0. */
    fun isCellInsideView(cellIndex:Float): Float {
        val reverse = this.reversed && Strings.isRtl;
        val viewportLength = if(this.viewportOverride == 0f) itemSize else viewportOverride;
        if (cellIndex == -1f) {
            Debug.report(IllegalStateException("isCellInsideView(), cellIndex is -1"));
            return 0f;
        }
        var cellOffset = cellIndex * (itemSize + gap) + position;
        if (reverse) cellOffset = viewportLength + position - (cellIndex + 1) * (gap + itemSize);
        if(cellOffset < 0f) return -1f;
        if(cellOffset + itemSize > viewportLength) return 1f;
        return 0f;

    }
}
