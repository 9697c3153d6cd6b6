/*
 * Shows a landscape card's cover in a view handed to bindView. Binding wires this fragment's
 * CoverViewModel callbacks to Picasso loads, ThumbnailView renders and the browser. It then passes
 * the item from the arguments to the parent fragment's LandscapeInfoUiController, whose onLoad
 * forwards later updates to the model. Every cover load ends in onCoverFinished, which clears the
 * model's loading flag and reports success to the controller. bindView may come before the
 * fragment is created; the view is then bound in onCreate.
 */
package cardview

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.cover.CoverViewModel
import browser.Browser
import cardviewmodel.LandscapeInfoUiController
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import items.LandscapeItem
import rs.lib.mp.event.createEventListener
import rs.lib.mp.pixi.FloatPoint
import thumbnail.NativeThumbnailProvider
import thumbnail.ThumbnailView
import yo.app.R

/**
 * The card's cover, loaded by its cover model (CoverViewModel): the landscape's thumbnail first,
 * then its cover photo over it, or a landscape file's own picture; the photo's author shows on it
 * and opens the photo's page.
 */
class CoverFragment : Fragment() {
    private var thumbnailView: ThumbnailView? = null
    private var coverTarget: Target? = null

    /**
     * Comes from the parent fragment's ViewModelProvider, so the card and this fragment share one
     * controller; with no parent fragment this throws.
     */
    private val controller: LandscapeInfoUiController
        get() = ViewModelProvider(requireParentFragment()).get(LandscapeInfoUiController::class.java)

    /**
     * Scoped to this fragment, so each fetch returns the same model while the fragment lives.
     */
    private val model: CoverViewModel
        get() = ViewModelProvider(this).get(CoverViewModel::class.java)

    private var boundView: View? = null

    /** Binds [view] now, or once the card has attached this fragment (its commit runs later). */
    fun bindView(view: View) {
        boundView = view
        // When not yet added, the stored view is bound later in onCreate instead.
        if (isAdded) bind(view)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        boundView?.let { bind(it) }
    }

    private fun bind(view: View) {
        val image = view.findViewById<ImageView>(R.id.cover_image)
        val author = view.findViewById<TextView>(R.id.photo_author)
        val model = model
        model.nativeLandscapeThumbnailUriFactory = { shortId -> NativeThumbnailProvider.instance.getThumbnailUrl(shortId) }
        // An empty thumbnail URI leaves the image as it is.
        model.onLoadThumbnail = { uri -> if (uri.isNotEmpty()) Picasso.get().load(uri).into(image) }
        model.onLoadCover = { uri -> loadCover(image, uri) }
        model.onLoadCoverForItem = { item -> loadInto(image, item) }
        model.onOpenUrl = { url -> Browser.open(requireActivity(), Uri.parse(url)) }
        model.photoAuthor.addLambda { name: CharSequence? ->
            author.text = name
            // A null or empty author name hides the label.
            author.visibility = if (name.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        author.setOnClickListener { model.runPhotoCallback() }
        // the card's updates of the landscape (re)load the cover
        controller.onLoad = { updated -> model.onItemUpdated(updated) }
        // requireArguments throws unless the fragment was made through newInstance, which stores
        // the serialized item under ARG_ITEM.
        controller.onItemUpdated(LandscapeItem.fromArgs(requireArguments().getString(ARG_ITEM)))
    }

    /** The cover photo replaces the thumbnail once it comes; when it fails, the thumbnail stays. */
    private fun loadCover(image: ImageView, uri: String) {
        val target = object : Target {
            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                // Cancels any thumbnail request still pending for the image, so a late thumbnail
                // cannot draw over the cover.
                Picasso.get().cancelRequest(image)
                image.setImageBitmap(bitmap)
                onCoverFinished(true)
            }

            // A failed cover still counts as success when the image already shows something, such
            // as the thumbnail.
            override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) = onCoverFinished(image.drawable != null)

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
        }
        // Picasso keeps its targets weakly
        coverTarget = target
        Picasso.get().load(uri).into(target)
    }

    private fun loadInto(image: ImageView, item: LandscapeItem) {
        // Only one ThumbnailView renders at a time; the previous one is disposed before the next
        // load.
        thumbnailView?.dispose()
        // The render is a square as wide as the screen in pixels.
        val size = image.resources.displayMetrics.widthPixels.toFloat()
        val thumbnail = ThumbnailView(requireContext())
        thumbnail.setSize(FloatPoint(size, size))
        thumbnail.onReady.add(createEventListener<Bitmap?> { bitmap ->
            if (bitmap != null) image.setImageBitmap(bitmap)
            // A null bitmap leaves the image unchanged and is reported as a failure.
            onCoverFinished(bitmap != null)
        })
        thumbnail.load(item)
        thumbnailView = thumbnail
    }

    private fun onCoverFinished(success: Boolean) {
        // Results that arrive after the fragment is detached are dropped, since the controller
        // lookup needs a parent fragment.
        if (!isAdded) return
        val model = model
        model.setIsLoading(false)
        controller.onLoadFinished(success)
        model.onCoverLoaded()
    }

    override fun onDestroy() {
        // Stops a thumbnail render that is still running once the fragment is destroyed.
        thumbnailView?.dispose()
        thumbnailView = null
        super.onDestroy()
    }

    companion object {
        private const val ARG_ITEM = "item"

        fun newInstance(item: LandscapeItem): CoverFragment = CoverFragment().also {
            // The item travels as a serialized string in the arguments, so it survives the
            // fragment being recreated.
            it.arguments = Bundle().apply { putString(ARG_ITEM, item.serialize()) }
        }
    }
}
