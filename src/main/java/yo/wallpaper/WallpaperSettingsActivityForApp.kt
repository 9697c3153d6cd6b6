package yo.wallpaper

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import app.host.startup.AppContext
import i18n.Strings
import notification.WallpaperOptions
import screen.BaseScreenActivity
import settings.BasePreferenceFragment
import yo.app.R
import yo.host.ui.options.SoundPreference
import yo.lib.mp.model.YoModel

/**
 * The wallpaper entry of the app's settings (opened with the extra "inApp"): the live wallpaper's
 * options (WallpaperOptions, which a running wallpaper follows), and an offer to set the app as
 * the live wallpaper. Choosing it finishes with [RESULT_SET_WALLPAPER], which the settings screen
 * hands to its caller, and the caller opens the system's wallpaper screen.
 */
class WallpaperSettingsActivityForApp : BaseScreenActivity(AppContext.getInstance().host) {
    override fun doCreate(bundle: Bundle?) {
        title = "Android " + Strings.get("Wallpaper")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun doCreateFragment(bundle: Bundle?): Fragment = WallpaperSettingsFragment()

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /** The options are shown on start and kept with the app's options on pause. */
    class WallpaperSettingsFragment : BasePreferenceFragment() {
        private fun switch(key: String): SwitchPreferenceCompat = checkNotNull(findPreference(key))

        private val sound: SoundPreference get() = checkNotNull(findPreference("sound"))

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            addPreferencesFromResource(R.xml.wallpaper_settings)
            val setAsWallpaper = checkNotNull(findPreference<Preference>("set_as_wallpaper"))
            setAsWallpaper.title = Strings.get("Set As Wallpaper")
            setAsWallpaper.onPreferenceClickListener = this
            sound.isPersistent = false
            findPreference<Preference>("sound_category")?.title = Strings.get("Sound")
            findPreference<Preference>("view")?.title = Strings.get("View")
            switch("parallax_effect").title = Strings.get("Parallax effect")
            switch("full_screen").title = Strings.get("Full Screen")
            switch("inspector").title = Strings.get("Inspector")
        }

        override fun onPreferenceClick(preference: Preference): Boolean {
            if (preference.key != "set_as_wallpaper") return false
            requireActivity().setResult(RESULT_SET_WALLPAPER)
            requireActivity().finish()
            return true
        }

        override fun onStart() {
            super.onStart()
            switch("parallax_effect").isChecked = WallpaperOptions.parallax.isEnabled
            switch("full_screen").isChecked = !WallpaperOptions.shift.isEnabled()
            switch("inspector").isChecked = WallpaperOptions.inspector.isVisible
            switch("centered").isChecked = WallpaperOptions.isCentered
            switch("locked").isChecked = WallpaperOptions.isLocked
            switch("dark_glass").isChecked = WallpaperOptions.isDarkGlass
            switch("dark_status_bar").isChecked = WallpaperOptions.isDarkStatusBarBackground
            sound.progress = (WallpaperOptions.sound.volume * 100f).toInt()
        }

        override fun onPause() {
            WallpaperOptions.parallax.isEnabled = switch("parallax_effect").isChecked
            WallpaperOptions.shift.setEnabled(!switch("full_screen").isChecked)
            WallpaperOptions.inspector.isVisible = switch("inspector").isChecked
            WallpaperOptions.isCentered = switch("centered").isChecked
            WallpaperOptions.isLocked = switch("locked").isChecked
            WallpaperOptions.isDarkGlass = switch("dark_glass").isChecked
            WallpaperOptions.isDarkStatusBarBackground = switch("dark_status_bar").isChecked
            WallpaperOptions.sound.volume = sound.progress / 100f
            // Releases the sound preference's player after the volume is read.
            sound.saveIfChanged()
            YoModel.options.apply()
            super.onPause()
        }
    }

    companion object {
        /** The result that asks the caller to set the app as the wallpaper. */
        const val RESULT_SET_WALLPAPER = 7
    }
}
