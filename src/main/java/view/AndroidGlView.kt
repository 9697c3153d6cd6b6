package view

import app.gl.GlView
import app.model.AppWindow
import app.screen.AppPhoneScreen
import app.wait.WaitScreen
import yo.lib.gl.stage.YoGLSurfaceView

/**
 * The main window's GL view on Android: the GL surface the scene is drawn into, and the screen
 * (the landscape with its weather panels) that the window shows on it, put on the stage once the
 * preload is applied.
 */
class AndroidGlView(
    val surfaceView: YoGLSurfaceView,
    win: AppWindow,
    waitScreen: WaitScreen
) : GlView(surfaceView.renderer, waitScreen) {
    val mainView: AppPhoneScreen = AppPhoneScreen(win)

    init {
        onPreloadApplied.add { renderer.stage?.addChild(mainView) }
    }

    /** Releases the scene; the surface is released by the fragment that made it. */
    fun destroy() {
        dispose()
    }
}
