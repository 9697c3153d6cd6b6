/*
 * Sets up the fragment's moment model when run, unless the fragment's view was already destroyed.
 */
package app.eraser

import app.bridge.Callback2

class ResumeRunnable internal constructor(private val fragment: SkyEraserPreviewFragment) : Callback2 {

    override fun run() {
        if (fragment.viewDestroyed) return

        fragment.setupMomentModel()
    }
}
