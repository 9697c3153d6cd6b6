/*
 * When run, tells a load task it is done, unless it was cancelled.
 */
package app.debug

internal class CompletionAction(private val task: ShareController.Loader.LoadTask) : () -> Unit {
    override fun invoke() {
        if (task.isCancelled) {
            return
        }
        task.done()
    }
}
