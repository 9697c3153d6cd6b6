/*
 * Checks that the home screen wallpaper shows the home's landscape with its weather and follows a
 * change of its settings. The home is fixed first, then a test wallpaper is built whose engine is
 * queried on its own GL thread through onGl, and pumped by pumpUntil. A settings change is made
 * through the app's Settings screen, then the wallpaper's display tree is searched for a visible
 * weather card. Last, the stored options are read back to show that the setting was saved with
 * them.
 */
package yo.activity

import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.weather.inspector.ColorFrameControl
import notification.WallpaperOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import testutil.HomeScreenWallpaper
import testutil.ProgramStart
import testutil.storedOptions
import yo.host.HostApplication
import yo.host.ui.options.SettingsActivity
import yo.lib.mp.model.YoModel
import yo.wallpaper.WallpaperSettingsActivityForApp

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class LiveWallpaperTest {
    @Test
    fun wallpaperShowsTheHomeLandscapeWithItsWeatherAndFollowsItsSettings() {
        val program = ProgramStart()
        val manager = YoModel.locationManager
        // Home as the user fixed it in the location search: the wallpaper needs no position fix.
        val home = manager.resolveHomeId()
        manager.fixedHomeId = home

        val wallpaper = HomeScreenWallpaper()
        val engine = wallpaper.engine
        // The engine's preload has already succeeded once the test wallpaper is built, before any
        // pumping.
        assertTrue(engine.preloadTask.isSuccess)
        // the weather reaches the wallpaper's thread after the landscape shows
        wallpaper.pumpUntil { wallpaper.onGl { engine.glModel.momentModel.weather.have } }
        wallpaper.onGl {
            val host = engine.view.screen.landscapeController.host
            // The wallpaper shows the landscape that the landscape manager resolves for the home,
            // not one of its own.
            assertEquals(YoModel.landscapeManager.resolveLandscapeIdForLocationId(home), host.landscape.getLandscapeInfo()?.id)
            assertEquals(home, engine.glModel.location.resolvedId)
            assertTrue(engine.glModel.momentModel.weather.have)
        }

        // a change of its settings reaches the wallpaper: the weather card shows
        fun cardShown(): Boolean = wallpaper.onGl {
            // Walks the whole display tree from the screen down, true as soon as any
            // ColorFrameControl is visible.
            fun find(node: DisplayObject): Boolean = (node is ColorFrameControl && node.isVisible()) ||
                (node is DisplayObjectContainer && node.children.any(::find))
            find(engine.view.screen)
        }
        assertFalse(cardShown())
        // Settings → Wallpaper: its options are taken as the screen is left
        fun preferences(activity: FragmentActivity) = activity.supportFragmentManager.fragments.filterIsInstance<PreferenceFragmentCompat>().single()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Clicking "wallpaper" starts the wallpaper settings for a result; that started intent is
        // used to build the next activity.
        preferences(settings).findPreference<Preference>("wallpaper")!!.performClick()
        val screen = Robolectric.buildActivity(WallpaperSettingsActivityForApp::class.java, shadowOf(settings).nextStartedActivityForResult.intent).setup()
        // Clicking "inspector" turns on the weather card option, which is false before, as the
        // check above showed.
        preferences(screen.get()).findPreference<Preference>("inspector")!!.performClick()
        screen.pause()
        wallpaper.pumpUntil { cardShown() }
        assertTrue(cardShown())
        // the next start reads them with the options
        val stored = storedOptions()
        // Cleared in memory first, so only reading the stored JSON can turn it back on.
        WallpaperOptions.inspector.isVisible = false
        YoModel.options.readJson(stored)
        assertTrue(WallpaperOptions.inspector.isVisible)
        program.stubs.stop()
    }
}
