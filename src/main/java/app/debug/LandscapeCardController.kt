/*
 * Opens the landscape organizer scrolled to one landscape, with an optional comment to reply to.
 * Callers pass either an id to open or a shared URL to openFromUrl, which uses LandscapeUrlParser
 * to split it into a landscape address and a comment id first. open stores both values in fields,
 * and openCard reads them back. openCard builds a card item whose thumbnail depends on the
 * landscape kind, packs it with scroll flags and serialized ReplyParams into a Bundle, records an
 * analytics event and passes the bundle to the organizer controller.
 */
package app.debug

import android.net.Uri
import android.os.Bundle
import app.bridge.Analytics
import comments.ReplyParams
import core.AnalyticsCategory
import core.Logger
import items.LandscapeItem
import thumbnail.NativeThumbnailProvider
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer
import java.util.HashMap

class LandscapeCardController(landscapeOrganizerController: LandscapeOrganizerController) {
    var controller: LandscapeOrganizerController = landscapeOrganizerController
    /**
     * Default values, used only if openCard runs before open has set these fields.
     */
    private var commentId: String? = "parent 1"
    private var landscapeId: String = "http://landscape." + YoModel.rootDomain + "/l/634"

    private fun buildCardItem(landscapeId: String): LandscapeItem {
        val landscapeItem = LandscapeItem("some other category", landscapeId)
        landscapeItem.setEnabled(true)
        landscapeItem.shortId = Uri.parse(landscapeId).lastPathSegment ?: landscapeId

        // Remote ids get a server photo thumbnail resolved from the short id, native ids get one
        // from the provider keyed by the full id, and any other id has no thumbnail.
        if (LandscapeInfo.isRemote(landscapeId)) {
            landscapeItem.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(landscapeItem.shortId)
        } else if (LandscapeInfo.isNative(landscapeId)) {
            landscapeItem.thumbnailUrl = NativeThumbnailProvider.instance.getThumbnailUrl(landscapeId)
        } else {
            landscapeItem.thumbnailUrl = null
        }
        return landscapeItem
    }

    private fun openCard() {
        val landscapeItem = buildCardItem(landscapeId)
        val bundle = Bundle()
        val replyParams = ReplyParams(commentId, landscapeItem)
        bundle.putString("extra_scroll_to_landscape", landscapeId)
        bundle.putBoolean("extra_scroll_to_middle", true)
        bundle.putString("reply_to_comment_params", replyParams.serialize())
        val eventParams = HashMap<String, String>()
        eventParams["name"] = "view_landscape_card_open_landscape"
        Analytics.trackEvent(AnalyticsCategory.CATEGORY_ACTION, eventParams)
        controller.openLandscapeOrganizer(bundle)
    }

    fun openFromUrl(url: String) {
        val parsedLink = LandscapeUrlParser.parse(url)
        open(parsedLink.url, parsedLink.commentId)
    }

    fun open(landscapeId: String, commentId: String? = null) {
        Logger.i("LandscapeCardController", "openLandscapeCard: $landscapeId, comment=$commentId")
        // Both fields must be set before openCard, because openCard reads them instead of taking
        // parameters.
        this.landscapeId = landscapeId
        // Calling open without a comment id sets this to null, so a comment from an earlier open
        // is not carried over.
        this.commentId = commentId
        openCard()
    }
}
