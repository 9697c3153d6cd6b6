/*
 * Loads a Spine asset from two binary files, path plus .atlas and path plus .skel, then builds a
 * SpineActor from them when the loader finishes. The loader and the runner sit in a group added as
 * this task's child.
 */
package rs.lib.mp.spine

import app.bridge.NativeImageLib
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.file.BinaryFileTask
import rs.lib.mp.file.BinaryFileTasks
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.task.TaskBase
import rs.lib.mp.task.TaskRunner
import app.spine.SpineActor

class SpineLoadTask(val renderer: MpPixiRenderer, val path: String): TaskBase() {

    var spineTask: SpineActor? = null

    private val runner = TaskRunner()

    override fun doInit() {
        val loader = TaskBase()
        val atlasTask = BinaryFileTasks.create(path + ".atlas")
        val skelTask = BinaryFileTasks.create(path + ".skel")
        loader.add(atlasTask)
        loader.add(skelTask)

        loader.onFinishSignal.add(object : EventListener<Event?> {
            override fun onEvent(value: Event?) {
                // Cancelling this task or any failed file cancels the whole load, and spineTask
                // stays null.
                if (isCancelled || !loader.isSuccess) {
                    cancel()
                    return
                }

                // Index 0 is the atlas and 1 the skeleton only because of the add order above.
                spineTask = SpineActor(this@SpineLoadTask, renderer, path, loader.children[0] as BinaryFileTask, loader.children[1] as BinaryFileTask, NativeImageLib.spineSettings())
            }
        })

        val group = TaskBase()
        group.add(loader)
        group.add(runner)
        add(group)
        loader.start()
        group.start()

    }

}
