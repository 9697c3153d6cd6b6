package thumbnails

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import images.BitmapTransform
import items.LandscapeItem
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.FloatPoint

/**
 * Loads a landscape's small icon (its thumbnail, squared) for the toolbar; [onBitmapReady] gets
 * the bitmap. Loaded icons are kept by url while [setCacheEnabled] is on.
 */
class LandscapeIconLoader(private val context: Context) {
    @JvmField
    val onBitmapReady = Signal<Bitmap?>()

    private var cacheEnabled = false
    private var transform: BitmapTransform? = null
    private var size = FloatPoint(0f, 0f)
    private val cache = HashMap<String, Bitmap>()
    private var target: Target? = null

    fun setCacheEnabled(value: Boolean) {
        cacheEnabled = value
    }

    fun setTransform(value: BitmapTransform?) {
        transform = value
    }

    fun setSize(value: FloatPoint) {
        size = value
    }

    fun load(item: LandscapeItem) {
        val url = item.thumbnailUrl ?: return
        cache[url]?.let {
            onBitmapReady.dispatch(it)
            return
        }
        val t = object : Target {
            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                val result = transform?.apply(bitmap, size.x.toInt(), size.y.toInt()) ?: bitmap
                if (cacheEnabled) cache[url] = result
                onBitmapReady.dispatch(result)
            }

            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {}

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
        }
        // Picasso keeps targets weakly, so the latest one is held here.
        target = t
        Picasso.get().load(url).into(t)
    }
}
