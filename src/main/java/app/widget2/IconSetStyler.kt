/*
 * Picks a tint, an alpha and possibly a substitute drawable for one image view in RemoteViews,
 * based on an icon set name, then sets that drawable. The "shape" set and the "colorBright" set
 * each swap certain icon ids for others. Any other name, including an empty one, keeps the id as
 * it is. All three branches set the color filter and the alpha before the final
 * setImageViewResource call.
 */
package app.widget2

import app.widget.util.RemoteViewTint
import android.widget.RemoteViews
import app.services.IconConstants

/**
 * Applies an icon set's tint, alpha and icon substitutions to an image view in [RemoteViews].
 */
object IconSetStyler {
    /**
     * Read once, when the object is first initialized.
     */
    private val defaultValue = app.services.IconConstants.defaultIcon

    fun applyIconSet(remoteViews: RemoteViews, viewId: Int, iconSetId: String, iconId: Int) {

        var newId = iconId

        if (iconSetId == "shape") {
            // -0x1 has all 32 bits set, while the 0xffffff used in the other branches leaves the
            // top byte zero.
            RemoteViewTint.setColorFilter(remoteViews, viewId, -0x1)
            if (newId == app.services.IconConstants.shapeOriginalIcon) {
                newId = app.services.IconConstants.shapeReplacementIcon
            }
            // 204 of 255 gives the shape icons 80% opacity, while the other branches use 255.
            RemoteViewTint.setImageAlpha(remoteViews, viewId, 204)
        } else if (iconSetId == "colorBright") {
            RemoteViewTint.setColorFilter(remoteViews, viewId, 0xffffff)
            // These are separate ifs, not a when, so each check tests the id as already changed by
            // earlier checks, and a substituted id can be replaced again.
            if (newId == app.services.IconConstants.firstColorIcon) {
                newId = app.services.IconConstants.firstBrightIcon
            }
            if (newId == app.services.IconConstants.secondColorIcon) {
                newId = app.services.IconConstants.secondBrightIcon
            }
            if (newId == app.services.IconConstants.thirdColorIcon) {
                newId = app.services.IconConstants.thirdBrightIcon
            }
            if (newId == app.services.IconConstants.fourthColorIcon) {
                newId = app.services.IconConstants.fourthBrightIcon
            }
            if (newId == app.services.IconConstants.fifthColorIcon) {
                newId = app.services.IconConstants.fifthBrightIcon
            }
            if (newId == app.services.IconConstants.sixthColorIcon) {
                newId = app.services.IconConstants.sixthBrightIcon
            }
            // Both bounds are inclusive, so every id from rangeStartColorIcon through
            // rangeEndColorIcon becomes the single rangeBrightIcon.
            if (newId >= app.services.IconConstants.rangeStartColorIcon && newId <= app.services.IconConstants.rangeEndColorIcon) {
                newId = app.services.IconConstants.rangeBrightIcon
            }
            // Runs after the range check, so it tests the id that results from that substitution.
            if (newId == app.services.IconConstants.lastColorIcon) {
                newId = app.services.IconConstants.lastBrightIcon
            }
            RemoteViewTint.setImageAlpha(remoteViews, viewId, 255)
        } else {
            // The filter and alpha match the colorBright branch, but no id is substituted.
            RemoteViewTint.setColorFilter(remoteViews, viewId, 0xffffff)
            RemoteViewTint.setImageAlpha(remoteViews, viewId, 255)
        }

        remoteViews.setImageViewResource(viewId, newId)
    }

    /**
     * Returns the default icon resource id from [IconConstants].
     */
    fun getDefaultValue(): Int = defaultValue
}
