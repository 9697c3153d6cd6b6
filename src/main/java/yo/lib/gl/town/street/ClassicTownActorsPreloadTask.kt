/*
 * Loads the town actor assets as two child tasks: a sprite tree from disk, and an armature factory
 * collection for the people, cat and dog skeletons. When the whole task succeeds, the sprite tree
 * is attached to the armature collection so the skeletons can draw from it. Both getters need
 * doInit to have run, since they read lateinit fields.
 */
package yo.lib.gl.town.street

import rs.lib.gl.dragonBones.ArmatureFactoryCollectionLoadTask
import rs.lib.gl.dragonBones.ArmatureFactoryRegistry
import rs.lib.mp.pixi.PixiRendererTask
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBase
import rs.lib.mp.task.TaskEvent
import landscape2.LandscapeContext

class ClassicTownActorsPreloadTask(context: LandscapeContext) : TaskBase() {
    private val context: LandscapeContext
    private lateinit var spriteTreeLoadTask: PixiRendererTask
    private lateinit var armatureFactoryCollectionLoadTask: ArmatureFactoryCollectionLoadTask

    init {
        this.context = context
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (!isSuccess) return
        // This is reached only on success; checkNotNull throws if no sprite tree was produced.
        val spriteTree: SpriteTree = checkNotNull(spriteTreeLoadTask.spriteTree)
        getArmatureFactoryCollection().setSpriteTree(spriteTree)
    }

    override fun doInit() {
        val spriteTreeLoadTask = SpriteTreeDiskLoadTask(context.renderer,
                "landscape/share/town/actors", 2)
        add(spriteTreeLoadTask)
        this.spriteTreeLoadTask = spriteTreeLoadTask
        val loadTask = ArmatureFactoryCollectionLoadTask("landscape/share/town" + "/man")
        val gentleman = "gentleman"
        // The gentleman, woman, boy and girl skeletons share one scale factor with the dog; the
        // cat uses its own.
        loadTask.addSkeletonPaths(arrayOf(gentleman, "woman", "boy", "girl"), 0.37333333f)
        loadTask.addSkeletonPaths(arrayOf("landscape/share/town" + "/animals" + "/cat"), 0.53333336f)
        loadTask.addSkeletonPaths(arrayOf("landscape/share/town" + "/animals" + "/dog"), 0.37333333f)
        add(loadTask)
        loadTask.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                // The callback reads the field that is assigned just below; it runs only when the
                // load finishes, and by then the field is set.
                remove(armatureFactoryCollectionLoadTask)
            }
        }
        armatureFactoryCollectionLoadTask = loadTask
    }

    fun getArmatureFactoryCollection(): ArmatureFactoryRegistry {
        return armatureFactoryCollectionLoadTask.result
    }

    fun getSpriteTree(): SpriteTree {
        return checkNotNull(spriteTreeLoadTask.spriteTree)
    }
}
