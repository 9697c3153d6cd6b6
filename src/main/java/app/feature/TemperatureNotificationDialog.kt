/*
 * Dialog explaining that showing the temperature in the status bar needs notification permission,
 * with a Next button.
 */
package app.feature

import android.content.Context
import android.text.SpannableStringBuilder
import log.Log2
import app.dialog.TopImageDialog
import i18n.Strings
import yo.app.R

class TemperatureNotificationDialog(context: Context, private val guide: NotificationPermissionGuide) : TopImageDialog(context) {
    init {
        setTitle(Strings.localize("Temperature in Status Bar"))
        val description = SpannableStringBuilder()
        description.append(Strings.localize("Allow YoWindow to show notifications"))
        setDescription(description)
        setSummary(Strings.localize("Required to display the current temperature in the Status Bar"))
        setButtonText(Strings.localize("Next"))
        setImageResource(R.drawable.temperature_status)
    }

    /**
     * Asks the guide for the permission only if the dialog stayed up past its delay or was
     * acknowledged, so a quick dismissal requests nothing.
     */
    override fun onDismiss() {
        super.onDismiss()
        Log2.log("doDialogDismiss(), isSeen=" + isDelayPassed() + ", isActionSelected=" + isAcknowledged())
        if (isDelayPassed() || isAcknowledged()) {
            guide.requestPermission()
        }
    }
}
