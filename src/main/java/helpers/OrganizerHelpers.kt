package helpers

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import i18n.Strings
import java.io.File
import java.io.IOException
import platform.AppFileProvider

/** Files for photos the camera takes for new landscapes. */
object PhotoFiles {
    /** A new empty file in the app's photo folder, as a content uri the camera may write; null on failure. */
    @JvmStatic
    fun createPhotoUri(context: Context): Uri? {
        return try {
            val dir = File(context.filesDir, "photos")
            if (!dir.exists() && !dir.mkdirs()) return null
            val file = File.createTempFile("photo_", ".jpg", dir)
            Uri.parse("content://" + AppFileProvider.authority + "/photos/" + file.name)
        } catch (e: IOException) {
            null
        }
    }
}

/** A tip bubble that points at a view until it is tapped or hidden; [onDismiss] runs when it goes. */
class ShowcaseTip(private val target: View, private val text: String, private val onDismiss: () -> Any?) {
    private var popup: PopupWindow? = null

    fun show(activity: Activity) {
        if (popup != null) return
        val label = TextView(activity)
        label.text = text
        label.setPadding(24, 16, 24, 16)
        label.setBackgroundColor(0xEE303030.toInt())
        label.setTextColor(0xFFFFFFFF.toInt())
        val window = PopupWindow(label, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
        window.isOutsideTouchable = true
        window.setOnDismissListener {
            popup = null
            onDismiss()
        }
        label.setOnClickListener { window.dismiss() }
        if (target.windowToken == null) {
            target.post { show(activity) }
            return
        }
        popup = window
        window.showAsDropDown(target, 0, 0, Gravity.CENTER_HORIZONTAL)
    }

    fun hide() {
        popup?.dismiss()
    }
}

/** The tips of the organizer. */
object ShowcaseFactory {
    /** The tip on the "create landscape" row. */
    @JvmStatic
    fun create(activity: Activity, view: View, onDismiss: () -> Any?): ShowcaseTip =
        ShowcaseTip(view, Strings.get("Create landscape from your photo"), onDismiss)
}
