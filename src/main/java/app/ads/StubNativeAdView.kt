/*
 * Native ad view rooted at the view it is given. Its headline, body, button, icon and rating
 * widgets are made from that view's context and never added to it. Media, price, store and
 * advertiser views are always null. bindData, updateData and clearViews do nothing, so isBound
 * always returns false.
 */
package app.ads

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import app.ads2.NativeAdData
import app.ads2.NativeAdView

class StubNativeAdView(private val view: View) : NativeAdView {
    override fun getView(): View = view
    private var hasAd = false

    private val container: View = view
    /**
     * Each widget is made once per view object, so its getter returns the same instance on every
     * call.
     */
    private val bodyView: TextView = TextView(view.context)
    override fun getBodyView(): TextView = bodyView
    private val callToActionButton: Button = Button(view.context)
    override fun getCallToActionButton(): Button = callToActionButton
    private val headlineView: TextView = TextView(view.context)
    override fun getHeadlineView(): TextView = headlineView
    private val iconView: ImageView = ImageView(view.context)
    override fun getIconView(): ImageView = iconView
    override fun isBound(): Boolean
        = hasAd
    private val mediaView: View? = null
    override fun getMediaView(): View? = mediaView
    private val priceView: TextView? = null
    override fun getPriceView(): TextView? = priceView
    private val ratingBar: RatingBar = RatingBar(view.context)
    override fun getRatingBar(): RatingBar = ratingBar

    private val storeView: TextView? = null
    override fun getStoreView(): TextView? = storeView

    private val advertiserView: TextView? = null
    override fun getAdvertiserView(): TextView? = advertiserView

    override fun clearViews() {

    }

    override fun bindData(data: NativeAdData) {
    }

    override fun updateData(data: NativeAdData) {
    }

}
