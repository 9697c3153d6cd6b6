package app.screen

import app.layout2.Control

/**
 * Stand-in: the ad banner under the screen's side column. No ad network is reached here, so no
 * banner is ever shown ([getBanner] answers null).
 */
class BannerController {
    fun getBanner(): Control? = null
}
