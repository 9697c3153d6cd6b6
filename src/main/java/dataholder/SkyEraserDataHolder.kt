package dataholder

import landscape.photo2.PhotoData

/** The photo editor's activity, which holds the photo being edited for its fragments. */
interface SkyEraserDataHolder {
    fun interface Callback {
        fun onPhotoData(photoData: PhotoData)
    }

    /** The photo being edited, null until it is loaded. */
    fun getPhotoData(): PhotoData?

    /**
     * Loads the photo (rotated by [miniPreviewRotation] degrees for the small preview) when it is
     * not loaded yet, then calls [callback] on the main thread.
     */
    fun request(miniPreviewRotation: Int, requiresUri: Boolean, callback: Callback)
}
