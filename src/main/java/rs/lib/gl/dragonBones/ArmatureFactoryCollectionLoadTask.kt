/*
 * Loads a group of DragonBones skeleton files, plus an optional texture atlas, as child tasks and
 * on success parses each into a registry keyed by skeleton name. Paths go in through
 * addSkeletonPaths before the task runs; doInit adds the loaders as children and doFinish builds
 * result.
 */
package rs.lib.gl.dragonBones

import armature.MpFbArmature
import dragonBones.objects.fb.DragonBonesDataParser
import loading.ArmatureFileLoadTask
import loading.ArmatureFileLoader
import resource.ResourceUrl
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.task.TaskBase
import rs.lib.mp.task.TaskEvent

class ArmatureFactoryCollectionLoadTask(basePath: String): TaskBase() {
    private val loadTasks = ArrayList<ArmatureFileLoadTask>()
    private var textureLoader: SpriteTreeDiskLoadTask? = null
    lateinit var result: ArmatureFactoryRegistry
    private var startTime = 0L
    private val basePath = basePath + "/"
    private var atlasName: String? = null
    private var renderer: MpPixiRenderer? = null

    init {
        name = "ArmatureFactoryCollectionLoadTask(), basePath=$basePath"
    }

    override fun doFinish(event: TaskEvent) {
        // On failure or cancellation result stays uninitialized, so reading it throws.
        if (!isSuccess) return
        // Without a texture loader the registry gets a null sprite tree, and its getFactory will
        // then throw.
        val spriteTree = textureLoader?.let { checkNotNull(it.spriteTree) }
        val factoryRegistry = ArmatureFactoryRegistry(spriteTree)
        val n = loadTasks.count()
        for (i in 0 until n) {
            val loader = loadTasks[i]
            val name = loader.name ?: throw IllegalStateException("Required value was null.")
            val skeletonData = DragonBonesDataParser.parseSkeletonData(loader.loadedData as MpFbArmature)
            // The scale passed to addSkeletonPaths travels on each loader's params and is applied
            // here.
            skeletonData.scale = loader.params.getFloat("extra_scale")
            factoryRegistry.registerSkeletonData(name, skeletonData)
            remove(loader)
        }
        result = factoryRegistry
    }

    override fun doInit() {
        // The atlas loader is created only when a renderer is set.
        renderer?.let {
            val textureLoader = SpriteTreeDiskLoadTask(it, "$basePath$atlasName", 4)
            add(textureLoader)
            this.textureLoader = textureLoader
        }
        val n = loadTasks.count()
        for (i in 0 until n) {
            add(loadTasks[i])
        }
    }

    override fun doStart() {
        super.doStart()
        startTime = System.currentTimeMillis()
    }

    fun addSkeletonPaths(list: Array<String>, extraScale: Float) {
        val n = list.size
        for (i in 0 until n) {
            val skeletonPath = list[i]
            // A path with a folder part is taken from the assets root instead of basePath.
            var folderName = basePath
            val j = skeletonPath.lastIndexOf("/")
            var subPath = skeletonPath
            if (j != -1) {
                folderName = skeletonPath.substring(0, j + 1)
                subPath = skeletonPath.substring(j + 1)
            }
            val loader = ArmatureFileLoader.createTask(ResourceUrl("assets://${folderName + subPath}.bin"), "FbArmature")
            loader.name = subPath
            loader.putFloat("extra_scale", extraScale)
            loadTasks.add(loader)
        }
    }

    companion object {
    }

}
