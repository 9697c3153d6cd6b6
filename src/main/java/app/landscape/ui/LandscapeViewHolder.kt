/*
 * Binds one landscape card from a LandscapeItem. bindModel first tells the model about the bind.
 * It then resets every icon to hidden and turns on the ones picked by the pro, purchased, today
 * and future flags. It sets the title, check mark and time label, and attaches click handlers that
 * report the holder's current layout position back to the model. The thumbnail is loaded by the
 * model or replaced by a Picasso placeholder.
 */
package app.landscape.ui

import views.setVisible
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import core.Clock
import app.thumbnail.R
import app.ui.controls.ModelViewHolder
import com.squareup.picasso.Picasso
import settings.AppSettings
import app.bridge.BuildFlags
import organizer.LandscapeItemListener as CardModel
import items.CategoryItem
import items.LandscapeItem

class LandscapeViewHolder(
    itemView: View,
    private val model: CardModel)
    : ModelViewHolder(itemView) {
    /**
     * Views are looked up once per holder. titleText and priceText share the id label, so each is
     * searched inside its own container to get the right one.
     */
    private val titleContainer: View = itemView.findViewById(R.id.title_container)
    private val titleText: TextView = titleContainer.findViewById(R.id.label)
    private val checkMark: ImageView = titleContainer.findViewById(R.id.check_mark)
    private val overlayImage: ImageView = itemView.findViewById(R.id.overlay_image)
    private val photoImage: ImageView = itemView.findViewById(R.id.photo_image)
    private val lockIcon: ImageView = itemView.findViewById(R.id.lock_icon)
    private val favoriteIcon: ImageView = itemView.findViewById(R.id.favorite_icon)
    private val shareIcon: ImageView = itemView.findViewById(R.id.status_icon)
    private val badgeContainer: ViewGroup = itemView.findViewById(R.id.badge_container)
    private val priceContainer: View = itemView.findViewById(R.id.price_container)
    private val properties: View = itemView.findViewById(R.id.properties)
    private val priceText: TextView = priceContainer.findViewById(R.id.label)
    /**
     * Drawn on the lock icon for pro items that are not purchased. If it is null, the lock shows
     * no image.
     */
    var placeholder: Drawable? = null
    private fun onItemLongClick(item: LandscapeItem): Boolean {
        // layoutPosition is read at click time, so the reported position follows any moves made
        // after binding.
        return model.onItemLongClick(layoutPosition, item)
    }

    private fun onItemClick(item: LandscapeItem) {
        model.onItemClick(layoutPosition, item)
    }

    /**
     * Holders are reused, so every view state is set again on each bind and nothing is left over
     * from a previous item.
     */
    override fun bindModel(position: Int, categoryViewItem: CategoryItem, rawItem: LandscapeItem) {
        val landscape = rawItem
        model.onBind(landscape)
        setVisible(properties, landscape.selected)
        val photo = landscape.photoUrl
        // Loading is handed to the model only when the category shows photos and the URL is
        // non-empty.
        if (categoryViewItem.showPhotos && !TextUtils.isEmpty(photo)) {
            model.onThumbnailRequested(position, landscape, photoImage)
        } else {
            // A file that does not exist, so Picasso shows the placeholder
            val url = "file:///sdcard/nofileatall.jpg"
            Picasso.get().load(url).placeholder(R.drawable.landscape_placeholder).into(photoImage)
        }
        // Reset all icons first, so the branches below only have to switch the right ones on.
        setVisible(overlayImage, false)
        setVisible(checkMark, false)
        setVisible(lockIcon, false)
        setVisible(favoriteIcon, false)
        setVisible(shareIcon, false)
        val isPro = landscape.isPro
        // Pro example: a purchased item from today shows only the share icon. An unpurchased item
        // from today shows the lock and the favorite icon.
        if (isPro) {
            val isToday = landscape.isToday
            val purchased = landscape.purchased
            lockIcon.setVisibility(if (purchased) View.GONE else View.VISIBLE)
            if (!purchased) {
                lockIcon.setImageDrawable(placeholder)
            }
            setVisible(favoriteIcon, isToday && !purchased)
            setVisible(shareIcon, isToday && purchased)
        } else {
            // Non-pro: today and not future shows share, future and not today shows lock, and both
            // flags show favorite. Neither flag leaves all three hidden.
            val isToday = landscape.isToday
            val isFuture = landscape.isFuture
            setVisible(shareIcon, isToday && !isFuture)
            setVisible(lockIcon, !isToday && isFuture)
            setVisible(favoriteIcon, isToday && isFuture)
        }
        val hasDescription = landscape.hasDescription
        val isFuture = landscape.isFuture
        setVisible(titleContainer, hasDescription && !isFuture)
        if (hasDescription && !isFuture) {
            val description = landscape.description
            titleText.setVisibility(if (!TextUtils.isEmpty(description)) View.VISIBLE else View.GONE)
            titleText.setText(description)
            val resources = itemView.context.resources
            val leftPadding = resources.getDimensionPixelSize(R.dimen.title_padding_start)
            // When checked, the check mark takes the leading space, so the start padding drops
            // from title_padding_start to 0.
            val leftPadding2 = if (landscape.checked) 0 else leftPadding
            setVisible(checkMark, landscape.checked)
            titleText.setPadding(leftPadding2, titleText.paddingTop, titleText.paddingRight, titleText.paddingBottom)
        } else if (landscape.checked) {
            setVisible(shareIcon, false)
            setVisible(favoriteIcon, false)
            setVisible(lockIcon, false)
            setVisible(overlayImage, landscape.checked)
        }
        // Clear the old listeners before setting new ones, so no handler from a previous item
        // survives.
        itemView.setOnLongClickListener(null)
        itemView.setOnFocusChangeListener(null)
        itemView.setOnClickListener(null)
        itemView.setSelected(landscape.selected)
        // On TV builds the selected card also takes focus.
        if (BuildFlags.isTv) {
            if (landscape.selected) {
                itemView.setSelected(true)
                itemView.requestFocus()
            }
        }
        itemView.setActivated(landscape.activated)
        itemView.setOnLongClickListener { v: View? ->
            onItemLongClick(
                landscape
            )
        }
        itemView.setOnClickListener { v: View -> onItemClick(landscape) }
        // setClipToOutline exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            photoImage.setClipToOutline(true)
        }
        setVisible(badgeContainer, landscape.hasBadge)
        // The price area is shown only when time is set; its label is that time formatted by
        // Clock.formatTime.
        setVisible(priceContainer, landscape.time != null)
        if (landscape.time != null) {
            val dateLong = landscape.time!!.toLong()
            val priceLabel = Clock.formatTime(dateLong)
            priceText.setText(priceLabel)
        }
    }
}
