package localization

import i18n.StringsProvider
import system.AppHolder

/**
 * Reads the platform texts from the app's package: the app's name is the label the manifest
 * gives the application.
 */
class DefaultStringsProvider : StringsProvider {
    override fun appName(): String {
        val context = AppHolder.get().context
        return context.applicationInfo.loadLabel(context.packageManager).toString()
    }
}
