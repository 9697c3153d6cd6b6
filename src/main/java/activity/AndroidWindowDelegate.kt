/*
 * Lets the window's model open web links: once attach has run, each URL the model asks to open
 * goes to a viewer app through an ACTION_VIEW intent.
 */
package activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import log.Log2
import android.content.Context
import app.model.AppWindow

/**
 * What the main window asks of the platform through its model: opening web pages.
 */
class AndroidWindowDelegate(private val win: AppWindow, private val context: Context) {
    fun attach() {
        win.appModel.onUrlOpen = { url -> openUrl(url) }
    }

    private fun openUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // NEW_TASK lets the start succeed when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log2.warn("AndroidWindowDelegate.openUrl(), no activity for $url")
        }
    }
}
