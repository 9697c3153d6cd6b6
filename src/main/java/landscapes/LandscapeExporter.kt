/*
 * Builds a chooser intent that sends a landscape's file, as a content uri from the app's file
 * provider, to another app.
 */
package landscapes

import android.app.Activity
import android.content.Intent
import editor.LandscapeEditorIntents
import i18n.Strings
import platform.AppFileProvider
import yo.lib.mp.model.landscape.LandscapeInfo

/** Shares a landscape the user made (its file) with another app. */
class LandscapeExporter {
    companion object {
        @JvmStatic
        fun createIntent(activity: Activity, info: LandscapeInfo): Intent {
            val uri = LandscapeEditorIntents.getLandscapeUri(activity, info, AppFileProvider.authority)
            val send = Intent(Intent.ACTION_SEND)
            send.type = "application/octet-stream"
            send.putExtra(Intent.EXTRA_STREAM, uri)
            // Without this grant the receiving app could not open the content uri.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            return Intent.createChooser(send, Strings.get("Share"))
        }
    }
}
