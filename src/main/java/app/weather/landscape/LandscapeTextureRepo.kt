/*
 * Builds one parent task that loads the landscape's shared textures: the sky atlas, two sprite
 * trees and six single images. Each child is exposed through its own field, so callers can reach
 * its result once the parent finishes. Disposal releases everything together, and only after the
 * parent task has succeeded.
 */
package app.weather.landscape

import rs.lib.mp.pixi.DisplayLoaderFactory
import rs.lib.mp.pixi.DisplayNode
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiRendererTask
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.task.TaskBase as TaskOld

class LandscapeTextureRepo(val renderer: MpPixiRenderer) {
    /**
     * Every lateinit field below is assigned only inside the repoTask initializer, so reading any
     * of them before repoTask is first accessed throws.
     */
    lateinit var skyAtlasTask: TextureAtlasLoadTask
    lateinit var overcastTextureTask: DisplayNode
    lateinit var starTextureTask: DisplayNode
    lateinit var waveTextureTask: DisplayNode
    lateinit var rainTextureTask: DisplayNode
    lateinit var snowTextureTask: DisplayNode
    lateinit var landscapeShareTask: PixiRendererTask
    lateinit var rainbowTextureTask: DisplayNode
    lateinit var aircraftsTask: PixiRendererTask

    /**
     * The first access creates all nine child tasks, fills the fields in order and adds each child
     * to the returned task.
     */
    val repoTask: TaskOld by lazy {
        val task = TaskOld()
        task.name = "YCoreTextureRepo"
        skyAtlasTask = TextureAtlasLoadTask(renderer, "landscape/sky/sky", 4)
        task.add(skyAtlasTask)
        landscapeShareTask = SpriteTreeDiskLoadTask(renderer, "landscape/share/landscape_share", 4)
        task.add(landscapeShareTask)

        aircraftsTask = SpriteTreeDiskLoadTask(renderer, "landscape/share/aircrafts", 4)
        task.add(aircraftsTask)

        overcastTextureTask = DisplayLoaderFactory.createFromPath(renderer, "landscape/sky/oc1.png").apply {
            type = 34
        }
        task.add(overcastTextureTask)

         starTextureTask = DisplayLoaderFactory.createFromPath(renderer, "landscape/sky/star.png").apply {
             type = 2
         }
        task.add(starTextureTask)

         waveTextureTask = DisplayLoaderFactory.createFromPath(renderer, "landscape/share/wave.png").apply {
             type = 4
         }
        task.add(waveTextureTask)

         rainTextureTask = DisplayLoaderFactory.createFromPath(renderer, "landscape/sky/rain.png").apply {
             type = 2
         }
        task.add(rainTextureTask)

         snowTextureTask = DisplayLoaderFactory.createFromPath(renderer, "landscape/sky/snow.png").apply {
             type = 2
         }
        task.add(snowTextureTask)

         rainbowTextureTask = DisplayLoaderFactory.createFromPath(renderer, "landscape/sky/rainbow_gradient.png").apply {
             type = 4
         }
        task.add(rainbowTextureTask)

        task
    }


    fun disposeAll() {
        // Reading repoTask here runs the lazy initializer if it has not run yet. Nothing is
        // released unless the parent task succeeded.
        if (repoTask.isSuccess) {
            skyAtlasTask.dispose()

            // For each image loader, the loaded container is disposed first and then the loader
            // node. The atlas and sprite-tree tasks are disposed directly.
            overcastTextureTask.requireContainer().dispose()
            overcastTextureTask.dispose()

            starTextureTask.requireContainer().dispose()
            starTextureTask.dispose()

           waveTextureTask.requireContainer().dispose()
           waveTextureTask.dispose()

            rainTextureTask.requireContainer().dispose()
            rainTextureTask.dispose()

            snowTextureTask.requireContainer().dispose()
            snowTextureTask.dispose()

           landscapeShareTask.dispose()
            aircraftsTask.dispose()

            rainbowTextureTask.requireContainer().dispose()
            rainbowTextureTask.dispose()
            // The parent goes last, after every child it holds.
            repoTask.dispose()
        }
    }
}
