/*
 * Starts sky detection on the fragment with the task's mask parameters, and does nothing when the
 * mask info or its parameters are null.
 */
package app.eraser

import detection.DetectionTask

internal class ApplyPreviewAction(private val task: DetectionTask, private val fragment: EraserChoiceFragment) : () -> Unit {
    override fun invoke() {
        val request = task.maskInfo?.taskParams
        request?.let {
            fragment.startSkyDetection(it)
        }
    }
}
