package app.thumbnail

/** The placeholder shown while a landscape's thumbnail loads. */
object ThumbnailDefaults {
    @JvmField
    val placeholder: Int = yo.app.R.drawable.landscape_placeholder
}

/** The dimension resource of the thumbnails' size. */
object ThumbnailDimens {
    @JvmField
    val thumbnailSizeRes: Int = yo.app.R.dimen.thumbnail_size
}
