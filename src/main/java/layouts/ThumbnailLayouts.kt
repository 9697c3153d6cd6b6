package layouts

import app.thumbnail.R

/**
 * Layouts of the landscape cover share list and of the dialog-styled landscape card.
 */
object ThumbnailLayouts {
    /** One cover item, a container that the cover is inflated into. */
    @JvmField
    val coverLayout = R.layout.share_cover_item

    /** The cover in portrait, on tablets and large screens. */
    @JvmField
    val compactCoverLayout = R.layout.share_cover_compact

    /** The cover in landscape orientation on phones. */
    @JvmField
    val fullCoverLayout = R.layout.share_cover_full

    /** A placeholder item shown while covers load. */
    @JvmField
    val placeholderLayout = R.layout.share_placeholder_item

    /** The content of LandscapeCardDialogActivity. */
    @JvmField
    val landscapeCardDialog = R.layout.landscape_card_dialog
}
