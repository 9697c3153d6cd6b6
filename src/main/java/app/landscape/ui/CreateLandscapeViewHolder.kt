/*
 * Binds the row whose label reads "Create landscape from your photo". The constructor sets that
 * translated label, and bindClickListeners routes taps on the photo button, the gallery button and
 * the whole row to the callback's secondary, tertiary and primary actions. It then shows or hides
 * a showcase based on the callback's current state.
 */
package app.landscape.ui

import android.view.View
import android.widget.TextView
import app.thumbnail.R
import app.ui.controls.BaseViewHolder
import model.CreateLandscapeState as RandomCategoryRepository
import organizer.CreateLandscapeListener as NearCategoryRepository
import java.lang.ref.WeakReference
import i18n.Strings

class CreateLandscapeViewHolder(
    itemView: View, private val callback: NearCategoryRepository
) : BaseViewHolder(
    itemView
) {
    var weakReference: WeakReference<Any> = WeakReference(null)
    private fun onPhotoClick(v: View) {
        callback.onSecondaryAction()
    }

    private fun onGalleryClick(v: View) {
        callback.onTertiaryAction()
    }

    private fun onRootClick(v: View) {
        callback.onPrimaryAction()
    }

    /**
     * These getters call findViewById on every access instead of keeping the view, so each read
     * searches itemView again.
     */
    private val photoButton: View
        private get() = itemView.findViewById(R.id.photo_button)
    private val galleryButton: View
        private get() = itemView.findViewById(R.id.gallery_button)
    private val titleView: TextView
        private get() = itemView.findViewById(R.id.label)

    private fun updateFromState(state: RandomCategoryRepository?) {
        // A null state counts as disabled and hides the showcase. When enabled, the showcase is
        // anchored to content_container.
        if (state?.enabled == true) {
            callback.showShowcase(itemView.findViewById(R.id.content_container))
        } else {
            callback.hideShowcase()
        }
    }

    override fun getItemCount() = 7

    /**
     * Clicks reach the callback only after this is called. Calling it again replaces the earlier
     * listeners and re-reads the state.
     */
    fun bindClickListeners() {
        photoButton.setOnClickListener { onPhotoClick(it) }
        galleryButton.setOnClickListener { onGalleryClick(it) }
        itemView.setOnClickListener { onRootClick(it) }
        updateFromState(callback.getState())
    }

    init {
        titleView.text = Strings.translate("Create landscape from your photo")
    }
}
