package photo

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

/** The photo editor (the sky eraser) opened on a photo, and the photo it returns. */
object PhotoEditorIntents {
    const val ACTION_OPEN_PHOTO = "yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO"

    @JvmStatic
    fun createIntent(context: Context, uri: Uri, extras: Bundle?): Intent {
        val intent = Intent(ACTION_OPEN_PHOTO)
        intent.setPackage(context.packageName)
        intent.data = uri
        if (extras != null) intent.putExtras(extras)
        return intent
    }

    /** The photo's uri from a picker's or the editor's result, null when there is none. */
    @JvmStatic
    fun parseResult(intent: Intent?): String? = intent?.data?.toString()
}
