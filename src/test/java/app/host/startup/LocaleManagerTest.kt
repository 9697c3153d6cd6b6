/*
 * Feeds LocaleManager configuration changes and checks the locale that Strings ends up with: a
 * German configuration gives language "de", and the unknown "zz" locale falls back to "en".
 */
package app.host.startup

import android.content.res.Configuration
import i18n.Strings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import system.AppHolder
import testutil.registerMainThread
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LocaleManagerTest {
    private fun config(locale: Locale) = Configuration().apply { setLocale(locale) }

    @Test
    fun aSupportedLanguageIsChosenAndAnOtherFallsBackToEnglish() {
        // The main thread and AppHolder must be set up before the manager is created.
        registerMainThread()
        AppHolder.initialize(RuntimeEnvironment.getApplication())
        val manager = LocaleManager()
        manager.onConfigurationChanged(config(Locale("de", "DE")))
        // Only the language part is compared, so the region does not matter.
        assertEquals("de", Strings.getLanguage(Strings.getLocale()!!))
        manager.onConfigurationChanged(config(Locale("zz", "ZZ")))
        assertEquals("en", Strings.getLocale())
    }
}
