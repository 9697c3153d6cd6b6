package info

import settings.AppSettings

/** What the about screen tells of the installed app: its version name and code. */
class AppInfo {
    companion object {
        /** For example "Version 2.40 (240)". */
        fun getVersionLabel(): String {
            val name = AppSettings.FeatureFlags.getVersionName() ?: ""
            return "Version " + name + " (" + AppSettings.FeatureFlags.getVersionCode() + ")"
        }
    }
}
