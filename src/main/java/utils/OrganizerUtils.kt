package utils

import android.content.Context
import android.content.Intent
import android.widget.Toast

/** Intents of the system's pickers. */
object PickerIntents {
    @JvmStatic
    fun createOpenDocumentIntent(): Intent =
        Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")

    @JvmStatic
    fun createPickImageIntent(): Intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
}

object ToastUtils {
    @JvmStatic
    fun getDuration(isLong: Boolean): Int = if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
}

object WindowUtils {
    /** The app draws behind the system bars from Android 15 on (edge to edge is enforced there). */
    @JvmStatic
    fun isEdgeToEdge(context: Context): Boolean =
        android.os.Build.VERSION.SDK_INT >= 35 && context.applicationInfo.targetSdkVersion >= 35
}
