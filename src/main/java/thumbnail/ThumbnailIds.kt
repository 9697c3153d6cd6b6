package thumbnail

import app.thumbnail.R

/**
 * View ids of the thumbnail layouts.
 */
object ThumbnailIds {
    /** The container of the card fragment in the landscape card dialog. */
    @JvmField
    val fragmentContainer = R.id.fragment_container
}
