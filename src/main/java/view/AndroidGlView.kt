package view

import app.gl.GlView
import app.wait.WaitScreen
import yo.lib.gl.stage.YoGLSurfaceView

/**
 * The main window's GL view on Android: the GL surface the scene is drawn into, and the main view
 * that holds the window's controls, put on the stage above the landscape once the preload is
 * applied.
 */
class AndroidGlView(
    val surfaceView: YoGLSurfaceView,
    waitScreen: WaitScreen
) : GlView(surfaceView.renderer, waitScreen) {
    val mainView = MainView(scene.ticker)

    init {
        onPreloadApplied.add { renderer.stage?.addChild(mainView) }
    }

    /** Releases the scene; the surface is released by the fragment that made it. */
    fun destroy() {
        dispose()
    }
}
