/*
 * Selects the hard-coded location id on the fragment and resumes with moment-model setup through
 * ResumeRunnable; it is skipped once the view is destroyed.
 */
package app.eraser

internal class SelectLocationAction(private val fragment: SkyEraserPreviewFragment) : () -> Unit {
    override fun invoke() {
        if (fragment.viewDestroyed) return

        fragment.location.select("2640729", ResumeRunnable(fragment))
    }
}
