/*
 * Loads a sprite tree from two files next to path: the texture from path + ".png" and the fb
 * display object tree from path + ".bin". Both run as child tasks added in doInit. When the task
 * finishes successfully, doFinish pairs their results into a SpriteTree stored in spriteTree.
 */
package rs.lib.mp.pixi

import fb.MpFbDisplayObject
import fb.MpFbDisplayObjectTask
import fb.MpFbLoader
import locator.PathLocator
import rs.lib.mp.task.TaskEvent

class SpriteTreeDiskLoadTask(renderer: MpPixiRenderer, private val path: String, private val quality: Int) : PixiRendererTask(renderer) {


    private lateinit var textureLoadTask: DisplayNode
    private lateinit var dobTreeTask: MpFbDisplayObjectTask
    private var dobTree : MpFbDisplayObject? = null

    init {
        name = "SpriteTreeDiskLoadTask(), path=" + path
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (!isStarted()) return

        // On failure only the texture container is disposed, and only if doInit got far enough to
        // create its task.
        if (!isSuccess()) {
            if (this::textureLoadTask.isInitialized) textureLoadTask.container?.dispose()
            return
        }

        // The .bin result must be an MpFbDisplayObject, and the texture is named after path.
        val dobTree = dobTreeTask.result as MpFbDisplayObject
        this.dobTree = dobTree
        val texture = textureLoadTask.requireContainer()
        texture.name = path
        spriteTree = SpriteTree(texture, dobTree)
    }

    override fun doInit() {
        // A disposed renderer cancels the load before any child task exists.
        if (this.renderer.isDisposed()) {
            cancel()
            return
        }
        val textureRawPath = path + ".png"
        val textureLoadTask = DisplayLoaderFactory.createFromLocator(renderer, PathLocator(textureRawPath))
        textureLoadTask.type = quality
        add(textureLoadTask)
        this.textureLoadTask = textureLoadTask

        val dobTreeRawPath = path + ".bin"
        val dobTreeTask = MpFbLoader.createTask(PathLocator(dobTreeRawPath), "FbDisplayObject")
        add(dobTreeTask)
        this.dobTreeTask = dobTreeTask
    }

    override fun toString(): String {
        return super.toString() + ", path=" + path
    }
}
