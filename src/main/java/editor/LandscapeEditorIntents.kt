package editor

import android.content.Context
import android.content.Intent
import android.net.Uri
import yo.lib.mp.model.landscape.LandscapeInfo

/** Intents of the landscape editor (the sky eraser) that the organizer opens. */
object LandscapeEditorIntents {
    const val ACTION_EDIT = "yo.skyeraser.activity.ACTION_EDIT_LANDSCAPE"

    /** The system picker for the photo of a new landscape. */
    @JvmStatic
    fun createPickPhotoIntent(): Intent =
        Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*")

    /** The landscape's file as a content uri the editor may read. */
    @JvmStatic
    fun getLandscapeUri(context: Context, info: LandscapeInfo, authority: String): Uri {
        val id = checkNotNull(info.id)
        if (LandscapeInfo.isContentUrl(id)) return Uri.parse(id)
        val path = info.localPath ?: id.removePrefix("file://")
        return Uri.parse("content://" + authority + "/landscapes/" + Uri.encode(path.substringAfterLast('/')))
    }

    @JvmStatic
    fun createEditIntent(data: Uri): Intent {
        val intent = Intent(ACTION_EDIT)
        intent.data = data
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        return intent
    }
}
