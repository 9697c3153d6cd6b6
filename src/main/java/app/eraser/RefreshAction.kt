/*
 * Runs the fragment's GL-preload completion handler, then updates the sky horizon.
 */
package app.eraser

internal class RefreshAction(private val fragment: SkyEraserPreviewFragment) : () -> Unit {
    override fun invoke() {
        fragment.onGlPreloadFinished()
        fragment.updateSkyHorizon()
    }
}
