/*
 * Lets the user rotate a new landscape photo in 90-degree steps before continuing. The rotate
 * buttons change the default view's rotation in a copy of the manifest and redraw the preview. The
 * preview rotates the base bitmap into cachedBitmap and fits it into the image view with a matrix.
 * Next and the menu either start the rotate action for camera photos or accept and save. Back
 * navigation saves changed work or, for camera photos, asks before discarding. onLandscapeUpdated
 * then saves or discards depending on acceptance and isFinishOnExit.
 */
package app.eraser

import action.SkyAction
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import i18n.Strings
import landscape.photo2.PhotoData
import yo.app.R

class RotateFragment : BaseSkyEraserFragment("RotateFragment") {
    /**
     * Rotated copy of the base bitmap shown in the image view.
     */
    private var cachedBitmap: Bitmap? = null
    /**
     * Set once the user accepts, which makes onLandscapeUpdated save rather than discard.
     */
    private var accepted = false
    /**
     * The last configuration orientation seen; it is -1 until onCreate records the real one, so
     * only actual changes reach the hook.
     */
    private var orientation = -1

    /**
     * Preview image view, or null when the view is not created.
     */
    private fun getImageView(): ImageView? {
        return view?.findViewById<View>(R.id.image) as ImageView?
    }

    override fun getTitle(): String {
        return Strings.get("New landscape")
    }

    private fun acceptChanges() {
        saveLandscapeIfAllowed(true)
        accepted = true
    }

    private fun onRotateLeft() {
        rotateBy(0)
    }

    private fun onRotateRight() {
        rotateBy(1)
    }

    private fun onNextClick() {
        val photoData = photoData
        if (photoData != null) {
            // Camera photos move on through the rotate action; other photos are accepted and saved
            // here.
            if (photoData.isFromCamera) {
                goForward()
            } else {
                acceptChanges()
            }
        }
    }

    private fun goForward() {
        viewModel.startAction(SkyAction.ROTATE)
    }

    /**
     * Called when the screen orientation changes.
     */
    private fun onOrientationChangedHook() {
    }

    override fun requiresPhotoDataUri(): Boolean {
        return false
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val orientation = newConfig.orientation
        if (orientation != this.orientation) {
            this.orientation = orientation
            onOrientationChangedHook()
        }
    }

    /**
     * @param rotation 0 rotates left, 1 rotates right
     */
    private fun rotateBy(rotation: Int) {
        // Any code other than 0 or 1 gives angle 0, yet the horizon and display-mode parameters
        // are still reset.
        val angle = when (rotation) {
            0 -> -90
            1 -> 90
            else -> 0
        }
        // Rotate default view.
        val manifest = landscapeInfo.manifest.copy()
        val view = manifest.defaultView
        view.rotate(angle)
        // Reset horizon level parameters.
        view.resetHorizonLevel()
        // Reset display mode parameters.
        manifest.resetDisplayModeParams()
        // Update landscapeInfo
        landscapeInfo.manifest = manifest
        // Redraws from the manifest just assigned, since applyRotationPreview reads
        // landscapeInfo.manifest.
        applyRotationPreview()
    }

    /**
     * Saves the landscape when it was changed and saving on exit is enabled.
     *
     * @return true if the save was requested and false otherwise
     */
    private fun handleBackPress(): Boolean {
        return if (isSaveOnExit && isLandscapeUpdated) {
            saveLandscapeIfAllowed(true)
            true
        }
        else false
    }

    private fun showUnsavedDialog() {
        val activity = requireActivity()
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(Strings.get("Warning"))
        builder.setMessage(Strings.get("Your changes will be lost"))
        builder.setPositiveButton("OK") { di, i ->
            onDiscardConfirmed(di, i)
        }
        builder.setNegativeButton(Strings.get("Cancel")) { di, i ->
            onDiscardCancelled(di, i)
        }
        builder.setCancelable(false)
        builder.create().show()
    }

    private fun onDiscardConfirmed(di: DialogInterface, i: Int) {
        // Confirming still saves when there are changes and saving on exit is on; only otherwise
        // is the landscape discarded.
        if (!handleBackPress()) {
            viewModel.discard()
        }
    }

    private fun onDiscardCancelled(di: DialogInterface, i: Int) {
        // Nothing to do here - dialog just disappears.
    }

    override fun onBackPressed(): Boolean {
        // The base class gets the first chance to consume back; past this point photoData and
        // paramsHost must be non-null.
        if (super.onBackPressed()) return true
        // If user comes from camera view show modal warning.
        val photoData = photoData!!
        // The warning dialog appears only when both the photo's own flag and the
        // extra_is_camera_photo argument are set.
        if (photoData.isFromCamera && paramsHost!!.getBoolean("extra_is_camera_photo", false)) {
            showUnsavedDialog()
            return true
        }
        return handleBackPress()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Registers the sky_eraser_forward menu, whose forward and accept items
        // onOptionsItemSelected handles.
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
        orientation = resources.configuration.orientation
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.sky_eraser_forward, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.rotate_fragment, container, false)
        root.findViewById<View>(R.id.rotate_left).setOnClickListener { v: View -> onRotateLeft() }
        root.findViewById<View>(R.id.rotate_right).setOnClickListener { v: View -> onRotateRight() }
        val button = root.findViewById<Button>(R.id.button)
        button.setOnClickListener { v: View -> onNextClick() }
        button.text = Strings.get("Next")
        return root
    }

    override fun onDestroyView() {
        val bitmap = cachedBitmap
        // Frees only the rotated copy; the base bitmap stays owned by photoData.
        if (bitmap != null && bitmap != photoData!!.baseBitmap) bitmap.recycle()
        cachedBitmap = null
        super.onDestroyView()
    }

    /**
     * User clicked the menu item
     */
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when(menuItem.itemId) {
            R.id.forward -> {
                goForward()
            }
            R.id.accept -> {
                acceptChanges()
            }
            else -> {
                // Unknown items return false so that other handlers can take them.
                return false
            }
        }
        return true
    }

    override fun onLandscapeUpdated() {
        // Saves when the fragment finishes on exit or the user accepted; with both false, the
        // pending change is discarded.
        if (!isFinishOnExit && !accepted) {
            viewModel.discard()
        } else {
            viewModel.save()
        }
        super.onLandscapeUpdated()
    }

    override fun onPhotoDataLoaded(photoData: PhotoData) {
        // The preview is drawn before the base handler runs; with no view yet,
        // applyRotationPreview does nothing.
        applyRotationPreview()
        super.onPhotoDataLoaded(photoData)
    }

    /**
     * Rotates image preview according to manifest.
     */
    private fun applyRotationPreview() {
        // Prepare rotation.
        val manifest = landscapeInfo.manifest
        val view = manifest.defaultView
        val imageView = getImageView()
        if (imageView != null) {
            var bitmap = photoData!!.baseBitmap ?: throw IllegalStateException("Required value was null.")
            imageView.scaleType = ImageView.ScaleType.MATRIX
            val rotation = view.rotation
            val matrix = Matrix()
            val cachedBitmap = cachedBitmap
            // Frees the previous rotated copy before replacing it, but never the base bitmap
            // itself.
            if (cachedBitmap != null && cachedBitmap != bitmap) cachedBitmap.recycle()
            this.cachedBitmap = null
            if (rotation != 0) {
                // rotate the bitmap
                val rotationMatrix = Matrix()
                rotationMatrix.setRotate(rotation.toFloat())
                // Only a non-zero rotation creates a new bitmap; at 0 the base bitmap is shown and
                // nothing is cached.
                this.cachedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, rotationMatrix, false)
                imageView.setImageBitmap(this.cachedBitmap)
                bitmap = this.cachedBitmap ?: throw IllegalStateException("Required value was null.")
            } else {
                imageView.setImageBitmap(bitmap)
            }
            val width = bitmap.width
            val height = bitmap.height
            // By default the image fits the view's width and is centred vertically; a portrait
            // bitmap or a landscape view switches to fitting the height and centring horizontally.
            // For example, 4000x3000 in 1080x1920 gives scale 0.27 and dy 555, while 3000x4000 in
            // the same view gives scale 0.48 and dx -180, so the sides are cropped.
            var scale = imageView.width / width.toFloat()
            var dx = 0f
            var dy = (imageView.height - height * scale) / 2
            if (height > width || imageView.width > imageView.height) {
                scale = imageView.height / height.toFloat()
                dx = (imageView.width - width * scale) / 2
                dy = 0f
            }
            matrix.setScale(scale, scale)
            matrix.postTranslate(dx, dy)
            // The MATRIX scale type set above makes the image view use this matrix instead of its
            // own fitting.
            imageView.imageMatrix = matrix
        }
    }

    companion object
}
