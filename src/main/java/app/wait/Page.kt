package app.wait

import rs.lib.mp.event.Signal
import rs.lib.mp.gl.display.Box
import rs.lib.mp.task.Task2

/**
 * A page of the wait screen. The screen attaches its current page while it shows and detaches it
 * when it hides; a page that is not ready keeps the screen from counting its task as finished.
 */
abstract class Page(screen: WaitScreen) : Box() {
    protected val myScreen: WaitScreen = screen

    private var attached = false
    private var ready = true
    private val onReadyChange = Signal()

    val screen: WaitScreen
        get() = myScreen

    fun isAttached(): Boolean = attached

    fun attach() {
        if (attached) return
        attached = true
        onShow()
    }

    fun detach() {
        if (!attached) return
        attached = false
        onHide()
    }

    fun isReady(): Boolean = ready

    protected fun setReady(value: Boolean) {
        if (ready == value) return
        ready = value
        onReadyChange.dispatch(null)
    }

    fun getOnReadyChange(): Signal<Any?> = onReadyChange

    fun notifyTaskChanged(task: Task2?, oldTask: Task2?) {
        onTaskChanged(task, oldTask)
    }

    protected open fun onTaskChanged(task: Task2?, oldTask: Task2?) {
    }

    protected open fun onShow() {
    }

    protected open fun onHide() {
    }
}
