/*
 * Base class for renderer tasks: it holds the resulting SpriteTree and disposes it when the task
 * is disposed.
 */
package rs.lib.mp.pixi

import rs.lib.mp.task.TaskBase

abstract class PixiRendererTask(protected val renderer: MpPixiRenderer) : TaskBase() {
    var spriteTree: SpriteTree? = null

    override fun doDispose() {
        spriteTree?.dispose()
        spriteTree = null
        super.doDispose()
    }
}
