package yo.wallpaper

import app.bridge.Callback2

class PreloadFinishRunnable(private val task: WallpaperPreloadTask) : Callback2 {

    /**
     * Runs when location selection completes and does nothing once the engine has been destroyed.
     */
    override fun run() {
        if (task.engine.isDestroyed) return;
        task.finishPreload();
    }
}
