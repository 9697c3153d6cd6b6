package app.debug

import android.content.Intent
import android.os.Build
import i18n.Strings
import settings.AppSettings

/**
 * The help's "Report issue": the user's report, with the app's version and the device filled in,
 * handed to the mail or messaging app that the user picks.
 */
class SupportController(private val fragment: MainFragment) {
    fun sendReport() {
        val title = Strings.translate("Report issue")
        val text = "\n\n--\n" + AppSettings.FeatureFlags.getVersionName() + " (" + AppSettings.FeatureFlags.getVersionCode() + ")\n" +
            "Android " + Build.VERSION.RELEASE + ", " + Build.MANUFACTURER + " " + Build.MODEL
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, title)
            .putExtra(Intent.EXTRA_TEXT, text)
        fragment.startActivity(Intent.createChooser(intent, title))
    }
}
