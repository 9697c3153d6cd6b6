package app.gl

import app.wait.WaitPage
import app.wait.WaitScreen
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.task.Task2

/**
 * Runs the window's long tasks (location selection, landscape opening) behind the wait screen:
 * the screen shows the weather page with the task's progress, and fades out when the task ends.
 */
class GlController(private val renderer: MpPixiRenderer, val waitScreen: WaitScreen) {
    private var task: Task2? = null

    val waitPage: WaitPage
        get() = waitScreen.getWeatherPage()

    private val onTaskFinish = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            val finished = task ?: return
            finished.onFinishSignal.remove(this)
            task = null
            val ok = finished.isSuccess
            // Off the stage there is nothing to fade: the screen hides at once.
            if (waitScreen.stage == null) {
                waitScreen.setVisible(false)
                waitPage.notifyComplete(ok)
                return
            }
            waitScreen.fadeOut(object : WaitScreen.Callback {
                override fun run(value: Boolean) {
                    waitPage.notifyComplete(ok && value)
                }
            })
        }
    }

    /**
     * Shows the wait screen for [task] and starts it. With [immediate] the screen shows at once,
     * otherwise it fades in.
     */
    fun startTask(task: Task2, immediate: Boolean) {
        this.task?.onFinishSignal?.remove(onTaskFinish)
        this.task = task
        // The wait screen goes on top of the stage the first time it is needed.
        if (waitScreen.parent == null) {
            renderer.stage?.addChild(waitScreen)
        }
        waitScreen.setTask(task)
        waitScreen.showPage(waitPage)
        if (immediate) {
            waitScreen.showImmediately()
        } else {
            waitScreen.fadeIn(null)
        }
        task.onFinishSignal.add(onTaskFinish)
        task.start()
    }

    fun dispose() {
        task?.onFinishSignal?.remove(onTaskFinish)
        task = null
    }
}
