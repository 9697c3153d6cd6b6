package app.wait

import rs.lib.mp.pixi.MpPixiRenderer

/**
 * The wallpaper's [WaitScreen] on [renderer]'s stage: [show] puts it over everything with the
 * weather page (the stage must have its skin by then), [hide] fades it out.
 */
class WaitScreenController(private val renderer: MpPixiRenderer) {
    val waitScreen = WaitScreen()

    /** The name of what is loading, for the log. */
    var title: String = ""

    fun show() {
        if (waitScreen.parent != null) return
        val stage = renderer.stage
        waitScreen.setSize(stage.width, stage.height)
        stage.addChild(waitScreen)
        waitScreen.prepare()
        waitScreen.showImmediately()
    }

    fun hide() {
        if (waitScreen.parent == null) return
        waitScreen.fadeOut(object : WaitScreen.Callback {
            override fun run(value: Boolean) {
                waitScreen.parent?.removeChild(waitScreen)
            }
        })
    }
}
