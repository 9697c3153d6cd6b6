package app.ads

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import app.ads2.NativeAdData
import app.ads2.NativeAdView

/**
 * Native view whose child widgets are created but never attached to the given view.
 */
class StubNativeAdView(override val view: View) : NativeAdView {
    private var hasAd = false

    private val container: View = view
    override val bodyView: TextView = TextView(view.context)
    override val callToActionButton: Button = Button(view.context)
    override val headlineView: TextView = TextView(view.context)
    override val iconView: ImageView = ImageView(view.context)
    /**
     * Always false, since hasAd is never set.
     */
    override val isBound: Boolean
        get() = hasAd
    override val mediaView: View? = null
    override val priceView: TextView? = null
    override val ratingBar: RatingBar = RatingBar(view.context)

    override val storeView: TextView? = null

    override val advertiserView: TextView? = null

    override fun clearViews() {

    }

    override fun bindData(data: NativeAdData) {
    }

    override fun unbindData(data: NativeAdData) {
    }

}
