/*
 * Caps running children at maxChildren, holding extra submissions in a first-in, first-out list
 * and adding one each time a child finishes.
 */
package rs.lib.mp.task

class LimitedTaskQueue(private val maxChildren: Int): TaskBase() {

    private val pending = ArrayList<Task2>()

    override fun doChildFinish(childTask: Task2) {
        if (pending.isEmpty()) return
        val next = pending.removeAt(0)
        add(next, false)
    }

    fun submit(task: Task2) {
        threadController.checkThread()
        if (children.size < maxChildren) {
            add(task, false)
        } else {
            pending.add(task)
        }
    }

}
