/*
 * Loads the train graphics as a composite task. doInit adds a sprite tree load from
 * localPath/train_collection and an armature collection load for the train_collection_skeleton
 * skeleton. On success, doFinish gives the loaded sprite tree to the armature registry. Both
 * getters read lateinit tasks, so they throw if called before doInit.
 */
package app.station

import rs.lib.gl.dragonBones.ArmatureFactoryCollectionLoadTask
import rs.lib.gl.dragonBones.ArmatureFactoryRegistry
import rs.lib.mp.pixi.PixiRendererTask
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.task.TaskBase
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.gl.landscape.core.Landscape

class TrainCollectionLoadTask(private val landscape: Landscape) : TaskBase() {
    private lateinit var spriteTreeLoadTask: PixiRendererTask
    private lateinit var armatureFactoryCollectionLoadTask: ArmatureFactoryCollectionLoadTask

    val armatureFactoryCollection: ArmatureFactoryRegistry
        get() = armatureFactoryCollectionLoadTask.result

    val spriteTree: SpriteTree?
        get() = spriteTreeLoadTask.spriteTree

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // On failure the sprite tree is never attached. On success it must be non-null, or
        // checkNotNull throws.
        if (!this.isSuccess) return
        // Hand the loaded sprite tree to the armature factories
        val spriteTree = checkNotNull(spriteTree)
        val armatureRegistry = armatureFactoryCollection
        armatureRegistry.setSpriteTree(spriteTree)
    }

    override fun doInit() {
        var myswfPath = landscape.localPath + "/train_collection"
        val spriteTreeLoadTask = SpriteTreeDiskLoadTask(landscape.getRenderer(), myswfPath, 4)
        add(spriteTreeLoadTask)
        this.spriteTreeLoadTask = spriteTreeLoadTask
        // The armature loader gets the landscape root path. checkNotNull throws if localPath is
        // null.
        myswfPath = checkNotNull(landscape.localPath)
        val armatureLoadTask = ArmatureFactoryCollectionLoadTask(myswfPath)
        var scale = (1 * 1.0666667f)
        armatureLoadTask.addSkeletonPaths(arrayOf("train_collection_skeleton"), scale)
        add(armatureLoadTask)
        // The finished armature task is removed from this task's children. The field still holds
        // it, so armatureFactoryCollection can read its result later.
        armatureLoadTask.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                remove(armatureFactoryCollectionLoadTask)
            }
        }
        this.armatureFactoryCollectionLoadTask = armatureLoadTask
    }
}
