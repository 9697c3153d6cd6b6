/*
 * Holds parsed skeleton data by name and creates one ArmatureFactory per name on first request,
 * all sharing the sprite tree; replacing the tree disposes existing factories so the next
 * getFactory rebuilds them against the new one.
 */
package rs.lib.gl.dragonBones

import dragonBones.ArmatureFactory
import dragonBones.objects.DragonBonesData
import rs.lib.mp.pixi.SpriteTree

class ArmatureFactoryRegistry(
    private var spriteTree: SpriteTree?
) {
    private val factories: HashMap<String, ArmatureFactory> = HashMap()
    private var skeletonDataByName: HashMap<String, DragonBonesData> = HashMap()

    private fun disposeFactories(): Unit {
        for ((_, factory) in factories) {
            factory.dispose(false)
        }
        factories.clear()
    }

    fun registerSkeletonData(name: String, data: DragonBonesData) {
        skeletonDataByName[name] = data
    }

    /**
     * Disposes factories and skeleton data, but the data map is kept.
     */
    fun dispose(): Unit {
        disposeFactories()
        for ((_, data) in skeletonDataByName) {
            data.dispose()
        }
    }

    /**
     * Returns ArmatureFactory, and lazily Creates ArmatureFactory if necessary.
     */
    fun getFactory(name: String): ArmatureFactory {
        var factory = factories[name]
        if (factory == null) {
            factory = ArmatureFactory()
            // Throws when no sprite tree is set or no data was registered under name.
            factory.setSpriteTree(checkNotNull(spriteTree))
            factory.skeletonName = name
            factory.setSkeletonData(skeletonDataByName[name] ?: throw IllegalStateException("Required value was null."))
            factories[name] = factory
        }
        return factory
    }

    fun setSpriteTree(value: SpriteTree?) {
        disposeFactories()
        spriteTree = value
    }
}
