package preload

import app.layout2.DefaultSkin
import app.layout2.FontFamilies
import app.menu.FontStyle
import app.model.PreloadTask
import landscape2.LandscapeContext
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.task.TaskBase
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.gl.landscape.core.Landscape
import kotlin.math.roundToInt

/**
 * The main window's preload on Android: the landscape of the selected location, and the UI
 * atlas that the window's controls are drawn from.
 */
class AndroidWindowPreloadTask(landscapeContext: LandscapeContext, landscapeId: String) :
    PreloadTask(landscapeContext, landscapeId) {

    /**
     * Loads the UI atlas (its image and display-object tree, from the app's raw resources) and
     * hands it to the stage when it finishes, so that it is there before the window's screen is
     * built, with the skin of the controls made from it. A stage that has its atlas already keeps
     * it.
     */
    inner class UiLoadTask : TaskBase() {
        private val treeTask = SpriteTreeDiskLoadTask(landscapeContext.renderer, UI_ATLAS_PATH, 4)

        /** The UI atlas the stage loaded for the controls. */
        val uiAtlas: SpriteTree?
            get() = landscapeContext.renderer.stage?.uiAtlas

        init {
            name = "UiLoadTask, path=$UI_ATLAS_PATH"
        }

        override fun doInit() {
            if (uiAtlas != null) return
            add(treeTask)
        }

        override fun doFinish(e: TaskEvent) {
            super.doFinish(e)
            if (!isSuccess) return
            val tree = treeTask.spriteTree ?: return
            // The stage owns the atlas from now on: the load task must not dispose it with itself.
            treeTask.spriteTree = null
            val stage = landscapeContext.renderer.stage
            stage.uiAtlas = tree
            // The controls' skin is drawn from the atlas; the weather panel's temperature takes
            // the default face at 40 dp, as the wait screen's does.
            val skin = DefaultSkin(stage.uiManager)
            skin.temperatureFontStyle = FontStyle(FontFamilies.defaultFont(), (40 * stage.uiManager.pixelRatio).roundToInt())
            stage.uiManager.controller = skin
        }
    }

    val uiLoadTask = UiLoadTask()

    /** The loaded landscape. */
    val landscape: Landscape
        get() = getLandscapeLoadTask().landscape

    override fun doInit() {
        super.doInit()
        // A UI atlas that fails to load is reported when the preload finishes; the window still
        // opens.
        add(uiLoadTask, true)
    }

    companion object {
        /** The xhdpi UI atlas: raw resources xhdpi_ui_png (the image) and xhdpi_ui_bin (the tree). */
        const val UI_ATLAS_PATH = "raw:xhdpi_ui"
    }
}
