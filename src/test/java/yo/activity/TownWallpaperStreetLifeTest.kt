package yo.activity

import elrolin.TownLandscape
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import organizer.LandscapeOrganizerViewModel
import town.BalconyManPart
import testutil.HomeScreenWallpaper
import testutil.ProgramStart
import testutil.openOrganizer
import testutil.playScene
import testutil.streetActorKinds
import testutil.tapOrganizerCard
import yo.host.HostApplication
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * The Town picked in the organizer shows in the live wallpaper too, and plays ten minutes of scene
 * time there with its street life and no exception: cars drive, and a man comes out on the café
 * house's balcony when his delay (one second to ten minutes) ends.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TownWallpaperStreetLifeTest {
    @Test
    fun theTownInTheWallpaperPlaysWithItsStreetLifeAndItsBalconyMan() {
        val program = ProgramStart()
        tapOrganizerCard(program, openOrganizer(program), LandscapeOrganizerViewModel.CATEGORY_NATIVE, NativeLandscapeIds.TOWN)
        program.pump { program.win.glView.screen.landscape.let { it is TownLandscape && it.isAttached() } }
        YoModel.locationManager.fixedHomeId = YoModel.locationManager.resolveHomeId()
        val wallpaper = HomeScreenWallpaper()
        fun town() = wallpaper.engine.view.screen.landscapeController.host.landscape as? TownLandscape
        wallpaper.pumpUntil { wallpaper.onGl { town()?.isAttached() == true } }
        fun find(part: LandscapePart): BalconyManPart? = part as? BalconyManPart ?: part.children.firstNotNullOfOrNull { find(it) }
        val balcony = wallpaper.onGl { find(generateSequence<LandscapePart>(town()!!.getStreetLife()) { it.parent }.last())!! }
        val man = BalconyManPart::class.java.getDeclaredField("man").also { it.isAccessible = true }
        var cars = false
        var balconyMan = false
        playScene(10 * 60 + 10, { var f = 0; wallpaper.pumpUntil { ++f > 1 } }) {
            wallpaper.onGl {
                cars = cars || "car" in streetActorKinds(town()!!.getStreetLife())
                balconyMan = balconyMan || man.get(balcony) != null
            }
        }
        assertTrue(cars && balconyMan && wallpaper.onGl { town()!!.isPlay() })
        program.stubs.stop()
    }
}
