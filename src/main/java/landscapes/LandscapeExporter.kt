package landscapes

import android.app.Activity
import android.content.Intent
import android.net.Uri
import i18n.Strings
import platform.AppFileProvider
import yo.lib.mp.model.landscape.LandscapeInfo

/** Shares a landscape the user made (its file) with another app. */
class LandscapeExporter {
    companion object {
        @JvmStatic
        fun createIntent(activity: Activity, info: LandscapeInfo): Intent {
            val id = checkNotNull(info.id)
            val uri = if (LandscapeInfo.isContentUrl(id)) {
                Uri.parse(id)
            } else {
                val path = info.localPath ?: id.removePrefix("file://")
                Uri.parse("content://" + AppFileProvider.authority + "/landscapes/" + Uri.encode(path.substringAfterLast('/')))
            }
            val send = Intent(Intent.ACTION_SEND)
            send.type = "application/octet-stream"
            send.putExtra(Intent.EXTRA_STREAM, uri)
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            return Intent.createChooser(send, Strings.get("Share"))
        }
    }
}
