/*
 * Loads one landscape thumbnail through LandscapeThumbnailLoader. Rather than putting the image
 * into a view, it hands the loader a requester that sends Picasso's request to a Target and passes
 * the result to onReady. The size from setSize goes to the loader, and load starts one request for
 * an item. dispose cancels the pending request and drops the listeners.
 */
package thumbnail

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Target
import items.LandscapeItem
import landscape.thumbnail.LandscapeThumbnailLoader
import landscape.thumbnail.ThumbnailRequester
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.FloatPoint

/**
 * Loads one landscape's thumbnail, of the size given by [setSize], as a bitmap: [onReady] gets it
 * (null when it could not be loaded).
 */
class ThumbnailView(context: Context) : LandscapeThumbnailLoader(context) {
    val onReady = Signal<Bitmap?>()

    // Picasso keeps only a weak reference to its targets.
    private var target: Target? = null

    fun setSize(size: FloatPoint) {
        setThumbnailSize(size)
    }

    fun load(item: LandscapeItem) {
        loadThumbnail(0, item, BitmapRequester())
    }

    fun dispose() {
        // Cancelling before the target is dropped stops a pending load from firing onReady after
        // dispose.
        target?.let { getPicasso().cancelRequest(it) }
        target = null
        onReady.clear()
        dispose(false)
    }

    /**
     * No view shows placeholders here, so showPlaceholder and prepare do nothing, and the result
     * comes only as a bitmap.
     */
    private inner class BitmapRequester : ThumbnailRequester {
        override fun showPlaceholder(res: Int) {
        }

        override fun prepare() {
        }

        override fun submit(request: RequestCreator, callback: Callback) {
            val bitmapTarget = object : Target {
                override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                    onReady.fire(bitmap)
                    callback.onSuccess()
                }

                override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
                    // A failed load still reaches onReady, as null, before the loader's callback
                    // hears the error.
                    onReady.fire(null)
                    callback.onError(e)
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                }
            }
            // Each submit replaces the held target, so only the newest load is kept from being
            // collected.
            target = bitmapTarget
            request.into(bitmapTarget)
        }
    }
}
