package app.landscape.ui

import ads.NativeBannerController
import android.view.View
import app.ui.controls.BaseViewHolder

/**
 * Keeps the banner controller for as long as this holder lives.
 */
class BannerViewHolder(itemView: View, private val bannerController: NativeBannerController) : BaseViewHolder(itemView) {

    fun refresh() {
    }

    /** The row left the screen: its banners stop. */
    fun onRecycled() {
        bannerController.stopAll()
    }

    /**
     * A fixed count of 6, independent of any bound data.
     */
    override fun getItemCount() = 6
}
