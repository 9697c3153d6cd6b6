package landscape.thumbnail

import android.content.Context
import android.widget.ImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.RequestCreator
import items.LandscapeItem

/** Where a thumbnail request puts its picture: a placeholder first, then the loaded image. */
interface ThumbnailRequester {
    fun showPlaceholder(res: Int)

    /** Readies the target before a load starts. */
    fun prepare()

    fun submit(request: RequestCreator, callback: Callback)
}

/** The organizer's thumbnail loader: a landscape item's thumbnail into an image view. */
class ThumbnailLoader(context: Context) : LandscapeThumbnailLoader(context) {
    fun requestThumbnail(position: Int, item: LandscapeItem, view: ImageView) {
        loadThumbnail(position, item, ImageViewRequester(view))
    }

    private class ImageViewRequester(private val view: ImageView) : ThumbnailRequester {
        override fun showPlaceholder(res: Int) {
            view.setImageResource(res)
        }

        override fun prepare() {
            view.setImageDrawable(null)
        }

        override fun submit(request: RequestCreator, callback: Callback) {
            request.into(view, callback)
        }
    }
}
