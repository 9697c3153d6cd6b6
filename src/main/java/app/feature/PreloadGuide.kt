package app.feature

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import app.device.DeviceUtils
import guide.Feature
import i18n.Strings
import yo.lib.mp.model.options.GeneralOptions

/**
 * For an app preloaded on the device (a system app, usually an old build): offers once to update it
 * from the store. The guide ends when the dialog closes.
 */
class PreloadGuide(private val host: StartupGuideController) : Feature(host) {
    override fun onShow() {
        GeneralOptions.markFeatureSeen(FEATURE_ID)
        val fragment = host.mainFragment
        val builder = AlertDialog.Builder(fragment.requireActivity())
        builder.setTitle(Strings.translate("Update"))
        builder.setMessage(Strings.translate("A newer version of the app is available."))
        builder.setCancelable(true)
        builder.setPositiveButton(Strings.translate("Update")) { _, _ -> fragment.openStoreForUpdate() }
        builder.setNegativeButton(Strings.translate("Not now"), null)
        builder.setOnDismissListener { complete() }
        builder.create().show()
    }

    companion object {
        private const val FEATURE_ID = "preloadUpdate"

        @JvmStatic
        fun isNeeded(activity: Activity?): Boolean {
            if (activity == null) return false
            return DeviceUtils.isSystemApp(activity) && !GeneralOptions.wasFeatureSeen(FEATURE_ID)
        }
    }
}
