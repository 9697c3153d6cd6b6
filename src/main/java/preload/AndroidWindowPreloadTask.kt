package preload

import app.model.PreloadTask
import landscape2.LandscapeContext
import rs.lib.mp.pixi.SpriteTree
import yo.lib.mp.gl.landscape.core.Landscape

/**
 * The main window's preload on Android: the landscape of the selected location, and the UI
 * atlas that the window's controls are drawn from.
 */
class AndroidWindowPreloadTask(landscapeContext: LandscapeContext, landscapeId: String) :
    PreloadTask(landscapeContext, landscapeId) {

    /** The UI atlas the stage loaded for the controls. */
    inner class UiLoadTask {
        val uiAtlas: SpriteTree?
            get() = landscapeContext.renderer.stage?.uiAtlas
    }

    val uiLoadTask = UiLoadTask()

    /** The loaded landscape. */
    val landscape: Landscape
        get() = getLandscapeLoadTask().landscape
}
