package app.debug

import core.Logger
import yo.app.MainActivity2

/**
 * Stand-in: video capture of the landscape (overflow menu "Video capture", media capture builds
 * only) records the GL surface's frames into a device video encoder; this build has neither the
 * GL renderer nor an encoder, so [start] only marks the capture as asked and records nothing.
 * Called on the window's GL thread.
 */
class VideoCaptureController(private val window: MainActivity2) {
    var isRequested = false
        private set

    fun start() {
        window.glThreadController.checkThread()
        isRequested = true
        Logger.warn("VideoCaptureController", "video capture is not available in this build")
    }
}
