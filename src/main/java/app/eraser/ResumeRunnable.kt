package app.eraser

import core.Callback

class ResumeRunnable internal constructor(private val fragment: SkyEraserPreviewFragment) : Callback {

    override fun run() {
        // Skips setup once the view is destroyed, since this callback may arrive after selection
        // completes asynchronously.
        if (fragment.isViewDestroyed()) return

        fragment.callSetupMomentModel()
    }
}
