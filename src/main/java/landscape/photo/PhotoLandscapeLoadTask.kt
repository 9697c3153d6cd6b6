/*
 * Runs a photo landscape's preload inside a LandscapeTask. doInit creates the PhotoLandscape,
 * attaches it with an initial info and adds its preload task as a child. doFinish disposes the
 * landscape if the task was cancelled.
 */
package landscape.photo

import landscape2.LandscapeContext
import rs.lib.mp.task.TaskEvent
import settings.AppSettings
import yo.lib.mp.gl.landscape.core.LandscapeTask
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeViewManifest

/**
 * Creates a [PhotoLandscape] for the url and runs its preload task.
 */
class PhotoLandscapeLoadTask(
    context: LandscapeContext,
    private val url: String
) : LandscapeTask(context, url.toString()) {
    init {
        // The task must be built on the renderer's thread, which checkThread enforces.
        context.renderer.threadController.checkThread()
        this.setName("PhotoLandscapeLoadTask, uri:$url")
    }

    private fun createLandscapeInfo(): LandscapeInfo {
        val dpi = AppSettings.getDpiScale()
        val info = LandscapeInfo(url.toString())
        val manifest = LandscapeManifest()
        val view: LandscapeViewManifest = manifest.defaultView
        view.wantSky = true
        // The default view is scaled by the dpi factor; e.g. a scale of 2 gives 2048 by 1536.
        view.width = (1024 * dpi).toInt()
        view.height = (768 * dpi).toInt()
        info.manifest = manifest
        return info
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (isCancelled) {
            val landscape = this.landscape
            // Releases the landscape that doInit created, since a cancelled load never hands it
            // on.
            landscape.dispose()
        }
    }

    override fun doInit() {
        super.doInit()
        val landscape = PhotoLandscape(url)
        val info = createLandscapeInfo()
        landscape.attach(context, info)
        val preloadTask = landscape.createPreloadTask()
        preloadTask.setProgressable(false)
        add(preloadTask, false)
        this.landscape = landscape
    }
}
