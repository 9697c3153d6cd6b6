/*
 * Hands a loaded bitmap to its task when run, doing nothing if the task was cancelled first.
 */
package app.debug

import android.graphics.Bitmap

internal class BitmapDelivery(
    private val task: ShareController.BitmapTask,
    private val bitmap: Bitmap?
) : () -> Unit {
    override fun invoke() {
        if (task.isCancelled) {
            return
        }
        task.deliverBitmap(checkNotNull(bitmap))
    }
}
