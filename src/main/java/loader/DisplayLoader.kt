package loader

import app.image.RsBitmap
import resource.ResourceLocator
import rs.lib.mp.RsError
import rs.lib.mp.file.BinaryFileTask
import rs.lib.mp.file.BinaryFileTasks
import rs.lib.mp.pixi.DisplayObjectBase
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiTexture
import rs.lib.mp.task.Task2

/**
 * Reads an image, decodes it and hands it to a texture as its source. The texture is the given
 * parent, or a new one with the options held in type; it is the container once the load succeeds.
 */
class DisplayLoader(private val renderer: MpPixiRenderer, private val locator: ResourceLocator, private val parent: PixiTexture?) : DisplayObjectBase() {

    constructor(renderer: MpPixiRenderer, path: String, parent: PixiTexture?) : this(renderer, object : ResourceLocator {
        override val path = path
    }, parent)

    init {
        name = "DisplayLoader, path=" + locator.path
    }

    override fun doInit() {
        add(BinaryFileTasks.create(locator.path))
    }

    override fun doChildFinish(childTask: Task2) {
        if (!childTask.isSuccess) return
        val data = (childTask as BinaryFileTask).data
        val bitmap = RsBitmap()
        try {
            bitmap.load(data)
        } catch (e: RsError) {
            errorFinish(e)
            return
        }
        val texture = parent ?: PixiTexture(renderer.textureManager, type)
        if (texture.name == null) texture.name = locator.path
        texture.source = bitmap
        container = texture
    }
}
