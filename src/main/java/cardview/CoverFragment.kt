package cardview

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import cardviewmodel.LandscapeInfoUiController
import items.LandscapeItem
import rs.lib.mp.event.createEventListener
import rs.lib.mp.pixi.FloatPoint
import thumbnail.ThumbnailView
import yo.app.R

/** The card's cover image: the landscape's picture, loaded for the cover view it is bound to. */
class CoverFragment : Fragment() {
    private var thumbnailView: ThumbnailView? = null

    private val controller: LandscapeInfoUiController
        get() = ViewModelProvider(requireParentFragment()).get(LandscapeInfoUiController::class.java)

    private var boundView: View? = null

    /** Binds [view] now, or once the card has attached this fragment (its commit runs later). */
    fun bindView(view: View) {
        boundView = view
        if (isAdded) bind(view)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        boundView?.let { bind(it) }
    }

    private fun bind(view: View) {
        val image = view.findViewById<ImageView>(R.id.cover_image)
        val controller = controller
        controller.onLoad = { item -> loadInto(image, item) }
        controller.onItemUpdated(LandscapeItem.fromArgs(requireArguments().getString(ARG_ITEM)))
    }

    private fun loadInto(image: ImageView, item: LandscapeItem) {
        thumbnailView?.dispose()
        val size = image.resources.displayMetrics.widthPixels.toFloat()
        val thumbnail = ThumbnailView(requireContext())
        thumbnail.setSize(FloatPoint(size, size))
        thumbnail.onReady.add(createEventListener<Bitmap?> { bitmap ->
            if (bitmap != null) image.setImageBitmap(bitmap)
            controller.onLoadFinished(bitmap != null)
        })
        thumbnail.load(item)
        thumbnailView = thumbnail
    }

    override fun onDestroy() {
        thumbnailView?.dispose()
        thumbnailView = null
        super.onDestroy()
    }

    companion object {
        private const val ARG_ITEM = "item"

        fun newInstance(item: LandscapeItem): CoverFragment = CoverFragment().also {
            it.arguments = Bundle().apply { putString(ARG_ITEM, item.serialize()) }
        }
    }
}
