package rs.lib.mp.task

/**
 * Runs the function when started and finishes with success.
 */
class FunctionTask(private val function: () -> Unit) : Task2() {
    override fun doStart() {
        function()
        done()
    }
}
