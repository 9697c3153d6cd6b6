/*
 * Base for a drawable task box that clips drawing to its own size and keeps a running flag: start
 * and finish must alternate, each throwing otherwise, and finish notifies listeners through
 * eventDispatcher.
 */
package app.task2

import app.model.AppWindow
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.display.Box
import rs.lib.mp.pixi.Rect2

abstract class RunnableTask(win: AppWindow): Box() {
	var enabled = false
	protected var window = win
	private var running = false

	val eventDispatcher = Signal()
	// The task draws only inside its own bounds.
	private val clipBounds = Rect2()

	init {
		setClipRect(clipBounds)
	}

	override fun doLayout() {
		clipBounds.setBounds(0f, 0f, width, height)
	}

	fun start() {
		if (running) throw Error("Already running")
		// The flag is set only after onStart returns, so an onStart that throws leaves the task
		// startable again.
		onStart()
		running = true
	}

	fun runWithCallback(callback:()->Unit) {
		// Unlike start, this path neither checks nor sets the running flag.
		onStartWithCallback(callback)
	}

	fun finish() {
		if (!running) throw Error("Not running")
		onFinish()
		running = false
		eventDispatcher.dispatch(null)
	}

	protected abstract fun onStart()

	protected abstract fun onStartWithCallback(callback:()->Unit)

	protected abstract fun onFinish()
}
