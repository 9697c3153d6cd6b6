package view

import app.gl.GlTicker
import app.layout2.Control
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.Box

/**
 * The root of the main window's controls on the stage, above the landscape: the phone screen's
 * panels (app/screen) go into it. Its [rootController] links the controls to the window. It fills
 * the stage's view, and its controls fill it.
 */
class MainView(ticker: GlTicker) : Box() {
    val rootController = RootController(ticker)

    private val onStageResize = EventListener<Any?> { fitStage() }

    override fun doStageAdded() {
        super.doStageAdded()
        requireStage().renderer.onResize.add(onStageResize)
        fitStage()
    }

    override fun doStageRemoved() {
        stage?.renderer?.onResize?.remove(onStageResize)
        super.doStageRemoved()
    }

    private fun fitStage() {
        val stage = stage ?: return
        setSize(stage.viewWidth, stage.viewHeight)
    }

    override fun doLayout() {
        for (child in children) {
            (child as? Control)?.setSize(width, height)
        }
    }
}
