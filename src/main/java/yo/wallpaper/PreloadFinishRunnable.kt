package yo.wallpaper

import app.bridge.Callback2

class PreloadFinishRunnable(private val task: WallpaperPreloadTask) : Callback2 {

    /**
     * Runs when location selection completes and does nothing once the engine has been destroyed.
     */
    override fun run() {
        if (task.engine.isDestroyed) return;
        // The landscape is loaded on the GL thread, where the engine's renderer lives.
        task.engine.glThread.post { if (!task.engine.isDestroyed) task.finishPreload() }
    }
}
