package testutil

import fb.MpFbDisplayObject
import fb.MpFbRegion
import rs.lib.gl.dragonBones.ArmatureFactoryCollectionLoadTask
import rs.lib.gl.dragonBones.ArmatureFactoryRegistry
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiRendererTask
import rs.lib.mp.pixi.PixiTexture
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.task.TaskBase
import yo.lib.gl.town.street.ClassicTownActorsPreloadTask
import yo.lib.gl.town.street.StreetLife

/**
 * The street actors' atlas as code (the art files are not in the tree): each symbol a container
 * with a body image [width] wide, so that a vehicle has its size, and empty containers named
 * [parts] (each holding the same names again) for the pieces that the actors look up; [images]
 * are plain images (lights, beacons).
 */
fun streetActorsTree(renderer: MpPixiRenderer, symbols: List<String>, images: List<String>, parts: List<String>, width: Float = 140f): SpriteTree {
    val texture = PixiTexture(renderer.textureManager, 0)
    renderer.textureManager.textures.add(texture)
    fun image(name: String, w: Float, visible: String? = null) =
        MpFbDisplayObject(name = name, type = "image", x = 0.0, y = 0.0, visible = visible, region = MpFbRegion(0f, 0f, w, 40f))
    fun part(name: String, depth: Int): MpFbDisplayObject =
        MpFbDisplayObject(name = name, children = if (depth == 0) emptyList() else parts.map { part(it, depth - 1) })
    fun symbol(name: String) = MpFbDisplayObject(name = name, visible = "true", children = listOf(image("body", width)) + parts.map { part(it, 1) })
    return SpriteTree(texture, MpFbDisplayObject(children = symbols.map { symbol(it) } + images.map { image(it, 10f, "true") }))
}

/**
 * Gives the street life's actor preload its results, as if the atlas and skeleton files had
 * loaded: when the landscape starts the preload, it finishes at once with [tree] and [armatures].
 * Call it once the street life is initialised and before its preload starts (the landscape's
 * initSignal).
 */
fun givePreloadedArt(streetLife: StreetLife, renderer: MpPixiRenderer, tree: SpriteTree, armatures: ArmatureFactoryRegistry) {
    val preload = streetLife.requestCompositePreloadTask() as ClassicTownActorsPreloadTask
    val treeTask = object : PixiRendererTask(renderer) {}
    treeTask.spriteTree = tree
    val armatureTask = ArmatureFactoryCollectionLoadTask("landscape/share/town/man")
    armatureTask.result = armatures
    fun set(owner: Class<*>, name: String, value: Any) =
        owner.getDeclaredField(name).also { it.isAccessible = true }.set(preload, value)
    set(ClassicTownActorsPreloadTask::class.java, "spriteTreeLoadTask", treeTask)
    set(ClassicTownActorsPreloadTask::class.java, "armatureFactoryCollectionLoadTask", armatureTask)
    // The loads are done: the preload's start does not make them again.
    set(TaskBase::class.java, "isInitialized", true)
}
