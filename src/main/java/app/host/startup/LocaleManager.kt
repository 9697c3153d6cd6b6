/*
 * Keeps the string tables in step with the device locale. Construction installs the default
 * strings provider and applies the current device locale. After that, configuration changes
 * reapply it only when the language differs. applyLocale maps the locale to a Strings locale and
 * falls back to "en" for unsupported languages. It then sets the language and locale, loads that
 * locale's strings from a raw JSON resource, records the device locale and invalidates the strings
 * cache.
 */
package app.host.startup

import android.content.res.Configuration
import app.bridge.ErrorReporter
import text.TextUtil
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import json.JsonHelper
import kotlinx.serialization.json.JsonElement
import localization.DefaultStringsProvider
import rs.lib.mp.json.JsonLoader
import i18n.Strings
import strings.StringsCache
import system.AppHolder
import core.Logger
import yo.app.R
import yo.lib.mp.model.YoModel

class LocaleManager {
    /**
     * Current UI locale.
     */
    private var locale = Locale.getDefault()

    init {
        Strings.stringsProvider = DefaultStringsProvider()
        // The app starts in the device's locale; later changes come through onConfigurationChanged.
        applyLocale(locale)
    }

    private fun applyLocale(newLocale: Locale) {
        var locale = Strings.getLocale(newLocale.language, newLocale.country)
        val language = Strings.getLanguage(locale)
        // For example, a device language missing from SUPPORTED_LANGUAGES makes both the language
        // and the loaded strings "en".
        if (language !in YoModel.SUPPORTED_LANGUAGES.toList()) {
            locale = "en"
        }
        Strings.setLanguage(locale)
        Strings.setLocale(locale)
        val context = AppHolder.get().context
        val stream = context.resources.openRawResource(R.raw.locale)
        // use closes the resource stream even if parsing or loading throws.
        stream.use { loadLocaleStrings(it, locale) }

        // This records the requested device locale, not the fallback. Later comparisons are
        // therefore against what the device reported, so switching between two unsupported
        // languages still triggers a reapply.
        this.locale = newLocale
        StringsCache.invalidate()
    }

    fun onConfigurationChanged(newConfig: Configuration) {
        val newLocale = newConfig.locale
        // Only the language is compared, so a change of country alone keeps the current strings.
        if (!TextUtil.areEqual(newLocale.language, locale.language)) {
            applyLocale(newLocale)
        }
    }

    fun loadLocaleStrings(stream: InputStream, locale: String) {
        val json: JsonElement? = try {
            JsonLoader.parse(stream)
        } catch (e: IOException) {
            ErrorReporter.Debug.report(e)
            null
        }
        // On a parse failure the error is reported and the strings for this locale are left as
        // they were.
        if (json == null) {
            Logger.warn("locale was not found, locale=" + locale)
            return
        }
        Strings.setStrings(locale, JsonHelper.toJsonObject(json))
    }
}
