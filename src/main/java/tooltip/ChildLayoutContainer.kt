/*
 * Control that hands its children to a LayoutTransformer and takes its own size from the
 * transformer's result. Adding or removing a child invalidates the container. Control children are
 * also watched for size and visibility changes, so the container lays out again when they change.
 * During doLayout the layingOut flag stops resize events raised by validating children from
 * causing another invalidation.
 */
package tooltip

import app.layout.LayoutParams
import app.layout.LayoutTransformer
import app.layout.RectF2
import app.layout2.Control
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject

open class ChildLayoutContainer : Control {
	private var layout: LayoutTransformer
	private var filterVisible = true
	private val layoutResult: RectF2 = RectF2()
	private val layoutParams = LayoutParams()
	private val layoutChildren: ArrayList<DisplayObject> = ArrayList()
	private var layingOut = false

	constructor(layout: LayoutTransformer) {
		this.layout = layout
	}

	private val childResizeListener: EventListener<Event> = object : EventListener<Event> {
		override fun onEvent(value: Event) {
			if (layingOut) return
			invalidate()
		}
	}

	private val childVisibilityListener: EventListener<Event> = object : EventListener<Event> {
		override fun onEvent(value: Event) {
			invalidate()
		}
	}


	override fun addChild(child: DisplayObject) {
		super.addChild(child)
		if (child is Control) {
			child.sizeChanged.add2(childResizeListener)
			child.visibilityChanged.add2(childVisibilityListener)
		}
		invalidate()
	}

	override fun addChildAt(child: DisplayObject, index: Int) {
		super.addChildAt(child, index)
		if (child is Control) {
			child.sizeChanged.add2(childResizeListener)
			child.visibilityChanged.add2(childVisibilityListener)
		}
		invalidate()
	}


	override fun doLayout() {
		layingOut = true
		layoutChildren.clear()
		var i = 0
		var n = this.children.size
		while (i < n) {
			val child = getChildAt(i)
			// When filtering is on, hidden children are skipped entirely; with it off, every child
			// is validated and laid out.
			if (!filterVisible || child.isVisible) {
				if (child is Control) {
					child.validate()
				}
				layoutChildren.add(child)
			}
			i++
		}

		// Explicit size acts as a minimum; the final size is the right and bottom edge of the
		// transformed result.
		layoutParams.minWidth = explicitWidth
		layoutParams.minHeight = explicitHeight

		layout.transform(layoutChildren, layoutParams, layoutResult)
		updateSize(layoutResult.right, layoutResult.bottom, false)
		layingOut = false
	}

	override fun removeChild(child: DisplayObject) {
		super.removeChild(child)
		if (child is Control) {
			child.sizeChanged.remove2(childResizeListener)
			child.visibilityChanged.remove2(childVisibilityListener)
		}
		invalidate()
	}

	fun getLayout() = layout

	fun setFilterVisible(value: Boolean) {
		if (filterVisible == value) return
		filterVisible = value
		invalidate()
	}
}
