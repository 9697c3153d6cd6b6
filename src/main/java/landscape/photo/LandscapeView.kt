/*
 * Keeps the water layer produced by a WaterLoadTask and applies setupWater to it again when
 * options change. LoadCompletionCallback stores the finished task's layer and drops the task
 * reference. Both option-change callbacks route to onOptionsChange, which does nothing until a
 * layer exists. TaskEventForwarder passes the task carried by each event to a Landscape.
 */
package landscape.photo

import app.water.WaterLayer
import app.water.WaterLoadTask
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.gl.landscape.core.Landscape

class LandscapeView {
    private var waterLoadTask: WaterLoadTask? = null
    private var waterLayer: WaterLayer? = null

    private fun onOptionsChange(event: Event) {
        val layer = waterLayer ?: return
        setupWater(layer)
    }

    private fun setupWater(layer: WaterLayer) {
    }

    private inner class LoadCompletionCallback(
        private val waterLoadTask: WaterLoadTask
    ) : (TaskEvent) -> Unit {
        override fun invoke(e: TaskEvent) {
            waterLayer = waterLoadTask.layer
            waterLayer?.let { setupWater(it) }
            this@LandscapeView.waterLoadTask = null
        }
    }

    private inner class OptionsChangeListener : (Event) -> Unit {
        override fun invoke(e: Event) {
            onOptionsChange(e)
        }
    }

    private inner class OptionsChangeSubscriber : (Event) -> Unit {
        override fun invoke(event: Event) = onOptionsChange(event)
    }

    private inner class TaskEventForwarder(
        private val landscape: Landscape
    ) : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            // The value must be a non-null TaskEvent, or the cast throws.
            val task = (value as TaskEvent).task
            landscape.addTask(task)
        }
    }
}
