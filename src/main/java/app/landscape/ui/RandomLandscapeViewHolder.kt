/*
 * Binds the single "Random landscape" row from the first item of a category. bindItem sizes the
 * thumbnail square and shows a cropped local drawable at once. It then starts a coroutine that
 * fetches the item's photo through Picasso on the IO dispatcher and swaps it in on the main
 * thread. The square drawable is built once and kept for the holder's lifetime.
 */
package app.landscape.ui

import views.setVisible
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.dialog.getBitmapSync
import organizer.RandomCategoryListener as LandscapeCallback
import app.thumbnail.R
import app.ui.controls.ItemViewHolder
import background.BackgroundJobs
import com.squareup.picasso.Picasso
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import i18n.Strings
import items.CategoryItem
import items.LandscapeItem

class RandomLandscapeViewHolder(
    itemView: View,
    private val callback: LandscapeCallback)
    : ItemViewHolder(itemView) {

    /**
     * Built on the first bind and reused afterwards. Later binds with a different size still get
     * the bitmap cut at the first size.
     */
    private var cachedDrawable: Drawable? = null

    private val context = itemView.context
    private val container: View = itemView.findViewById(R.id.properties)
    private val titleText: TextView = itemView.findViewById(R.id.title)
    private val subtitleText: TextView = itemView.findViewById(R.id.subtitle)
    private val badge: View = itemView.findViewById(R.id.status_icon)
    private val thumbnail: ImageView = itemView.findViewById(R.id.thumbnail)

    private fun onItemClick(landscapeViewItem: LandscapeItem, v: View) {
        callback.onRandomItemClick(layoutPosition, landscapeViewItem)
    }

    /**
     * Scales the drawable so its height equals normalSize, then cuts a centred normalSize square.
     * Example: 400x200 with normalSize 100 gives scaleFactor 0.5, a 200x100 scaled bitmap, offsetX
     * 50, and a crop at (50,0).
     */
    private fun buildThumbnailDrawable(normalSize: Int): Drawable {
        if (cachedDrawable == null) {
            val drawable = ContextCompat.getDrawable(itemView.context, R.drawable.random_landscape) as BitmapDrawable
            val bitmap = drawable.bitmap
            val scaleFactor = normalSize.toFloat() / bitmap.height
            val scaledW = (bitmap.width * scaleFactor).roundToInt()
            val scaledH = normalSize
            val scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledW, scaledH, true)
            val offsetX = (scaledBitmap.width - normalSize) / 2
            val offsetY = (scaledBitmap.height - normalSize) / 2
            // The branch tests the unscaled bitmap's width. In the else branch offsetY is always
            // 0, because the scaled height equals normalSize.
            val croppedBitmap = if (bitmap.width > normalSize) {
                Bitmap.createBitmap(scaledBitmap, offsetX, 0, normalSize, normalSize)
            } else {
                Bitmap.createBitmap(scaledBitmap, 0, offsetY, normalSize, normalSize)
            }
            // The scaled bitmap is recycled because the cropped bitmap is kept in its place.
            scaledBitmap.recycle()
            cachedDrawable = BitmapDrawable(resolveResources(), croppedBitmap)
        }
        return cachedDrawable ?: throw IllegalStateException("Required value was null.")
    }

    private fun resolveResources(): Resources {
        return context.resources
    }

    override fun getItemCount() = 5

    override fun bindItem(position: Int, categoryViewItem: CategoryItem) {
        val viewItem = categoryViewItem.items[0]
        val widthCalculator = itemView.findViewById<View>(R.id.size_reference)
        setVisible(container, viewItem.selected)
        val thumbnailFrame = itemView.findViewById<View>(R.id.thumbnail_frame)
        thumbnailFrame.setSelected(viewItem.selected)
        itemView.findViewById<View>(R.id.selection_frame).setSelected(viewItem.selected)
        itemView.setOnClickListener { v: View -> onItemClick(viewItem, v) }
        titleText.setText(Strings.translate("Random landscape"))
        subtitleText.setText(Strings.translate("New landscape every day"))
        badge.setVisibility(if (categoryViewItem.showBadge) View.VISIBLE else View.GONE)
        // The dimension is the fallback size. Above KITKAT it is replaced by size_reference's
        // height, measured with measure(0,0), which is an unspecified spec, so the view reports
        // its own preferred size.
        var size = itemView.resources.getDimensionPixelSize(R.dimen.thumbnail_size)
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            widthCalculator.measure(0, 0)
            size = widthCalculator.measuredHeight
        }
        val layoutParams = thumbnail.layoutParams
        layoutParams.height = size
        layoutParams.width = size
        thumbnail.layoutParams = layoutParams
        // The frame gets new FrameLayout params with the same size, which replaces any margins or
        // gravity it had before.
        thumbnailFrame.layoutParams = FrameLayout.LayoutParams(size, size)
        val thumbnailDrawable = buildThumbnailDrawable(size)
        val positionAndSize = resolveResources().getDimensionPixelSize(R.dimen.thumbnail_padding)
        // Runs on the main dispatcher under BackgroundJobs.job, so cancelling that job stops the
        // fetch. The local square is shown first, and a null result from the synchronous Picasso
        // load leaves it in place.
        CoroutineScope(BackgroundJobs.job + Dispatchers.Main).launch {
            thumbnail.setImageDrawable(thumbnailDrawable)
            val futureBitmap: Bitmap? = withContext(Dispatchers.IO) {
                val url = viewItem.photoUrl
                val request = Picasso.get().load(url).centerCrop().resize(size, size)
                request.getBitmapSync()
            }
            if (futureBitmap != null) {
                thumbnail.setImageBitmap(futureBitmap)
            }
        }
    }
}
