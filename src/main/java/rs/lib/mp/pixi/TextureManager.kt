/*
 * Keeps the list of live textures for one renderer and a running total of their estimated GPU
 * memory. Textures add themselves through registerTexture2 when they first get data or a GL
 * texture, and remove themselves through unregisterTexture on dispose, which posts the GL deletion
 * to the renderer. reloadTextures drops every GL id and rebuilds textures that have an atlas entry
 * through a single task.
 */
package rs.lib.mp.pixi

import app.bridge.ErrorReporter.Debug
import core.Log
import java.util.ArrayList
import rs.lib.mp.event.Signal
import rs.lib.mp.task.TaskBase

abstract class TextureManager(renderer: MpPixiRenderer) {
    @JvmField
    val reloadedEvent = Signal()
    /**
     * Number of current gpu memory usage
     */
    var totalGpuMemory = 0
    val textures = ArrayList<PixiTexture>()
    var reloadTask: TaskBase? = null
        private set

    open fun clearTextures() {
        // Forgets every texture and the reload task without making any GL call.
        textures.clear()
        reloadTask = null
    }

    fun containsTexture(texture: PixiTexture): Boolean {
        return textures.contains(texture)
    }

    fun reloadTextures() {
        if (PixiDebug.LOG_FLAG) Log.info("RELOAD TEXTURES, TextureManager.invalidateTextures(), textures.size()=${textures.size}, name=${renderer.name}")
        // The total restarts at 0 because the ids below are dropped without releaseGlTexture.
        // Textures count again when they are created anew.
        totalGpuMemory = 0
        val task = TaskBase()
        task.name = "TextureManager.ReloadTask"
        reloadTask = task

        for (i in 0 until textures.size) {
            val texture = textures[i]
            texture.glTextureId = -1
            val factory = texture.atlasEntry
            // Only textures with an atlasEntry are rebuilt by the task. The others just lose their
            // id, so their next uploadData creates a new one.
            if (factory != null) {
                task.add(factory.create(), true)
            }
        }
        reloadedEvent.dispatch(null)
        task.start()
    }

    /**
     * Starts loading a texture from the given path with this manager's renderer.
     *
     * @param path the path
     * @param options the texture options
     * @param pad not used by the loader
     * @return the started loader
     */
    fun loadTexture(path: String, options: Int, pad: Int = 0): DisplayObjectBase {
        return loadTextureFrom(renderer, path, options, pad)
    }

    /**
     * pad is accepted but not passed on. The loader gets the options as its type and starts before
     * it is returned.
     */
    fun loadTextureFrom(renderer: MpPixiRenderer, path: String, options: Int, pad: Int = 0): DisplayObjectBase {
        val loader = DisplayLoaderFactory.createFromPath(renderer, path)
        loader.type = options
        loader.start()
        return loader
    }


    fun registerTexture2(texture: PixiTexture) {
        // A disposed renderer only reports an error. The texture is then never listed, and its own
        // registered flag is still set.
        if (renderer.isDisposed) {
            Debug.reportError(IllegalStateException("PixiRenderer is already disposed, skipped"))
            return
        }
        renderer.threadController.checkThread()

        if (PixiDebug.LOG_FLAG) Log.info("registerTexture(), name=${texture.name}, renderer.name=${renderer.name}")
        // Duplicates throw, so each texture appears at most once in the list.
        if (textures.contains(texture)) throw java.lang.RuntimeException("Texture is already registered")
        textures.add(texture)
    }

    fun unregisterTexture(texture: PixiTexture) {
        renderer.threadController.checkThread()
        if (texture.hasGlTexture()) {
            // GL deletion is posted to the renderer instead of being done here, while the list
            // entry is removed at once.
            renderer.post {
                if (!texture.isDisposed) {
                    texture.releaseGlTexture()
                }
            }
        } else {
            if (PixiDebug.LOG_FLAG) Log.info("Unregister texture, texture was not bind, name=${texture.name}, skipped, name=${renderer.name}")
        }
        textures.remove(texture)
    }

    val renderer: MpPixiRenderer = renderer

    abstract fun onDispose()
}
