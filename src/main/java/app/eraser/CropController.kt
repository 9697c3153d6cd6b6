package app.eraser

import android.content.res.Configuration
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import landscape.photo2.PhotoData
import yo.app.R

/**
 * The crop step's frame over the photo (stand-in: no crop fragment is in the tree, so nothing
 * shows the crop step; this shows the photo in the frame and has no crop gesture, so the crop is
 * never changed and applying it keeps the landscape as it is).
 */
class CropController(private val fragment: SkyEraserPreviewFragment) {
    private var image: ImageView? = null
    private var interactive = true

    fun attach(container: ViewGroup) {
        image = container.findViewById(R.id.crop_image)
    }

    fun setInteractive(value: Boolean) {
        interactive = value
    }

    fun setPhoto(photoData: PhotoData, bitmap: Bitmap?) {
        image?.setImageBitmap(bitmap ?: photoData.photo)
    }

    fun setEnabled(value: Boolean) {
        image?.isEnabled = value && interactive
    }

    fun setVisible(value: Boolean) {
        image?.visibility = if (value) View.VISIBLE else View.INVISIBLE
    }

    fun isModified(): Boolean = false

    fun getMenuResId(): Int = R.menu.sky_eraser_accept

    fun applyCrop() {}

    fun onConfigurationChanged(newConfig: Configuration) {}

    fun onDestroyView() {
        release()
    }

    fun release() {
        image?.setImageDrawable(null)
        image = null
    }
}
