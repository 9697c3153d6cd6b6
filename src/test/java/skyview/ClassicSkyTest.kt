/*
 * Drives the whole classic sky of the sky landscape through moments and weather, and checks each
 * of its layers: moon and stars, shooting stars, rain and snow, planes, rainbow, moon tap, clouds
 * and lightning. openSky gives every texture task the same stub texture and an atlas of stub
 * images. It then attaches and sizes the landscape, sets it playing, runs the main looper once and
 * returns the sky. Each check applies a moment with showMoment, sometimes with weather JSON, and
 * then advances the looper, or renders frames directly, before reading a layer's state.
 */
package skyview

import testutil.Motion
import testutil.testStage
import app.landscape.sky.NightSky
import app.landscape.sky.ShootingStar
import app.landscape.sky.StarBase
import app.scene.registry.SkyLandscapeFactory
import fb.MpFbDisplayObject
import fb.MpFbRegion
import landscape2.LandscapeContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import core.AppContext
import org.robolectric.shadows.ShadowLooper
import app.landscape.rainbow.RainbowShape
import app.landscape.rainbow.SkyRainbow
import app.precip.PrecipBox
import app.sky.EmptyLandscape
import app.precip.RainBox
import app.precip.SnowBox
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiTexture
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.pixi.Stage
import app.bridge.BuildFlags
import org.junit.Assert.assertNotEquals
import rs.lib.mp.pixi.SpriteTree
import sky.plane.PlaneBox
import clouds.CloudSky
import clouds.CloudSheet
import clouds.OvercastLayer
import lightning.LighteningBox
import app.landscape.cloud.CloudsPart
import sky.sun.MoonBox
import sky.sun.SunBox
import testutil.placeLocation
import testutil.registerMainThread
import testutil.showMoment
import testutil.testLandscapeContext
import testutil.testRenderer
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.location.moment.MomentModel
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

@RunWith(RobolectricTestRunner::class)
class ClassicSkyTest {

    private lateinit var context: LandscapeContext
    private lateinit var landscape: EmptyLandscape

    /**
     * Opens the "sky" landscape on a stage whose sky atlas is loaded, as the view builds it.
     */
    private fun openSky(): ClassicSky {
        // Runs on every call, since each test opens its own sky.
        registerMainThread()
        AppContext.attach(RuntimeEnvironment.getApplication())
        val renderer = testRenderer(1000, 600)
        val stage = testStage(renderer)
        val texture = PixiTexture(renderer.textureManager, 0)
        renderer.textureManager.textures.add(texture)
        fun image(name: String) = MpFbDisplayObject(name = name, type = "image", x = 0.0, y = 0.0, visible = "true",
            region = MpFbRegion(0f, 0f, 64f, 64f))
        // The atlas holds the named regions, moon phase images 00 to 15 and cloud00 to cloud04,
        // all mapped to one 64x64 region of the stub texture.
        val regions = listOf("moon_back", "crown", "plane1", "plane_red_light", "plane_trace_1", "a1", "b", "c", "c2", "j") +
            (0 until 16).map { "moon_phase_" + (if (it < 10) "0$it" else "$it") } + (0 until 5).map { "cloud0$it" }
        stage.textures.repoTask
        // All these texture tasks share the same container texture, so no real images are loaded.
        stage.textures.starTextureTask.container = texture
        stage.textures.rainTextureTask.container = texture
        stage.textures.snowTextureTask.container = texture
        stage.textures.rainbowTextureTask.container = texture
        stage.textures.overcastTextureTask.container = texture
        stage.textures.skyAtlasTask.spriteTree = SpriteTree(texture, MpFbDisplayObject(children = regions.map { image(it) }))
        context = testLandscapeContext(MomentModel(placeLocation(), "test"), renderer)
        val info = LandscapeInfo("com.yowindow.sky")
        info.manifest = LandscapeManifest()
        landscape = SkyLandscapeFactory()
        landscape.attach(context, info)
        stage.addChild(landscape)
        landscape.setViewSize(1000, 600)
        landscape.attachLandscape(info)
        // Playing is set before the first idle, so the layers' timers and animations start from
        // this point; the shooting-star test counts its second from here.
        landscape.setPlay(true)
        // Runs the work posted while the landscape was attached, before the sky is read.
        ShadowLooper.idleMainLooper()
        return landscape.requiredView.skyLayer.getSky() as ClassicSky
    }

    /**
     * Depth-first search: each child is tested against the type before the search descends into
     * it, and the first match is returned. Returns null when no match exists anywhere below root.
     */
    private fun <T> find(type: Class<T>, root: DisplayObjectContainer = landscape.requireStage()): T? {
        for (child in root.children) {
            if (type.isInstance(child)) return type.cast(child)
            if (child is DisplayObjectContainer) find(type, child)?.let { return it }
        }
        return null
    }

    /**
     * single fails the test if the sky has no layer of that type, or more than one.
     */
    private fun <T> ClassicSky.layer(type: Class<T>): T = type.cast(getLayers().single { type.isInstance(it) })

    @Test
    fun theSkyShowsStarsAndTheMoonAtNightAndHidesThemAtNoon() {
        val sky = openSky()
        val moonBox = sky.layer(MoonBox::class.java)
        val stars = sky.layer(NightSky::class.java).children.filterIsInstance<StarBase>().single()
        assertTrue(sky.getLayers().any { it is SunBox })
        fun at(isoLocal: String) {
            showMoment(context, isoLocal, null)
            ShadowLooper.idleMainLooper()
            // The moon box is validated directly, so its moon reflects the moment before the
            // asserts run.
            moonBox.validate()
        }
        // A full moon stands high at midnight over Greenwich; at noon it is below the horizon.
        at("2026-01-03T00:00:00Z")
        assertTrue(moonBox.moon.isVisible)
        assertEquals(moonBox, moonBox.moon.parent)
        assertTrue(stars.isVisible)
        // An alpha above 0.5 means the stars are clearly shown, not barely faded in.
        assertTrue(stars.alpha > 0.5f)
        at("2026-01-03T12:00:00Z")
        assertFalse(moonBox.moon.isVisible)
        assertFalse(stars.isVisible)
    }

    @Test
    fun shootingStarsCrossThePlayingSky() {
        val sky = openSky()
        val starSky = sky.layer(NightSky::class.java).starSky
        assertTrue(starSky.width > 0f)
        // The first star comes a second after the sky starts playing (one time in a hundred a
        // second one follows within 200 ms).
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS)
        val star = starSky.children.filterIsInstance<ShootingStar>().first()
        val startY = star.y
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        // y grows as the star falls down the sky.
        assertTrue("${star.y} after $startY", star.y > startY)
        // A star that has crossed the sky is gone.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS)
        // Other stars may have appeared in the two seconds, so only this instance is checked for
        // removal.
        assertTrue(starSky.children.none { it is ShootingStar && it === star })
    }

    @Test
    fun rainAndSnowFallAsTheWeatherSays() {
        openSky()
        assertTrue(landscape.requiredView.children.any { it is PrecipBox })
        // Each precipitation box is found anywhere on the stage, and its sheet is what shows and
        // animates the fall.
        val rain = find(RainBox::class.java)!!.sheet
        val snow = find(SnowBox::class.java)!!.sheet
        fun weather(precipitation: String) {
            showMoment(context, "2026-06-21T12:00:00Z",
                """{"sky":{"precipitation":$precipitation},"wind":{"speed":{"value":"8"},"direction":{"value":"90"}}}""")
            ShadowLooper.idleMainLooper()
        }
        weather("""{"mode":"rain","intensity":"heavy"}""")
        assertTrue(rain.isVisible)
        assertFalse(snow.isVisible)
        assertTrue(rain.isPlay)
        // Heavy rain gives a density of exactly 1; light rain must give less.
        assertEquals(1f, rain.getDensity())
        assertEquals(8f, Math.abs(rain.wind))
        assertTrue(rain.alpha > 0f)
        weather("""{"mode":"rain","intensity":"light"}""")
        assertTrue(rain.getDensity() < 1f)
        weather("""{"mode":"snow","intensity":"regular"}""")
        assertFalse(rain.isVisible)
        assertTrue(snow.isVisible)
        assertTrue(snow.isPlay)
        // A paused landscape holds its rain and snow.
        landscape.setPlay(false)
        assertFalse(snow.isPlay)
        // Empty weather JSON has no precipitation, so the snow sheet hides.
        weather("{}")
        assertFalse(snow.isVisible)
    }

    @Test
    fun planesCrossTheSkyUntilItIsOvercast() {
        val sky = openSky()
        val planes = sky.layer(PlaneBox::class.java)
        showMoment(context, "2026-06-21T12:00:00Z", null)
        ShadowLooper.idleMainLooper()
        // A plane is added directly rather than waiting for one to appear, and it becomes the
        // box's last child.
        planes.addPlane()
        val plane = planes.children.last() as DisplayObjectContainer
        // The first child of the plane's container is the one whose x must move during 2 s of
        // looper time.
        val startX = plane.children[0].x
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS)
        assertTrue(plane.children[0].x != startX)
        // An overcast sky clears every plane and detaches the one added above.
        showMoment(context, "2026-06-21T12:00:00Z", """{"sky":{"clouds":{"value":"overcast"}}}""")
        ShadowLooper.idleMainLooper()
        assertEquals(0, planes.planeCount)
        assertTrue(plane.parent == null)
    }

    @Test
    fun aRainbowShowsInSomeHoursOfAWarmRainyDayAndNeverAtNight() {
        val sky = openSky()
        val rainbow = sky.layer(SkyRainbow::class.java)
        // One forecast interval covers the whole month with 15 degrees and light rain, so every
        // hour checked is warm and rainy.
        context.momentModel.location.weather.forecast.reflectJson(Json.parseToJsonElement(
            """{"intervals":{"finish":"2026-07-01T00:00:00Z","interval":[{"start":"2026-06-01T00:00:00Z",
            "temperature":{"value":"15"},"sky":{"precipitation":{"mode":"rain","intensity":"light"}}}]}}"""
        ).jsonObject)
        fun shown(isoLocal: String): Boolean {
            showMoment(context, isoLocal, null)
            ShadowLooper.idleMainLooper()
            rainbow.validate()
            return rainbow.children.any { it is RainbowShape && it.isVisible }
        }
        // About one hour in ten, picked by the place and the hour, has its rainbow; at night it
        // is gone at once.
        val hours = (1..28).flatMap { day -> (10..15).map { "2026-06-%02dT%02d:00:00Z".format(day, it) } }
        val first = hours.indexOfFirst { shown(it) }
        assertTrue(first > 0)
        assertFalse(shown("2026-06-15T23:00:00Z"))
    }

    @Test
    fun aTapOnTheMoonShowsItsNextPhase() {
        // The flag is set only for this test, and finally resets it even when an assert fails, so
        // other tests run with it off.
        BuildFlags.interactive = true
        try {
            val sky = openSky()
            val moonBox = sky.layer(MoonBox::class.java)
            showMoment(context, "2026-01-03T00:00:00Z", null)
            ShadowLooper.idleMainLooper()
            moonBox.validate()
            val shadow = moonBox.moon.children.filterIsInstance<MovieClip>().single()
            val frame = shadow.currentFrame
            // The moon's origin in stage coordinates is where both touches land.
            val p = moonBox.moon.localToGlobal(MutablePoint(0f, 0f))
            val stage = landscape.requireStage() as Stage
            // The two touches, with codes 0 and 1 at the same point and time, form the tap.
            stage.onTouch(Motion(0, p.x, p.y), 0L)
            stage.onTouch(Motion(1, p.x, p.y), 0L)
            // The moon's shadow clip must show a different frame after the tap.
            assertNotEquals(frame, shadow.currentFrame)
        } finally {
            BuildFlags.interactive = false
        }
    }

    @Test
    fun cloudsFollowTheCloudinessAndDriftWithTheWind() {
        val sky = openSky()
        val cloudSky = sky.layer(CloudSky::class.java)
        // Layer A's cloud field holds the cumulus clouds that are counted; layer B's single child
        // is the clouds at the horizon.
        val field = (cloudSky.getLayerA() as CloudsPart).getCloudField()
        fun clouds(value: String): Int {
            showMoment(context, "2026-06-21T12:00:00Z", """{"sky":{"clouds":{"value":"$value"}}}""")
            ShadowLooper.idleMainLooper()
            return field.getClouds().size
        }
        val fair = clouds("fair")
        val mostlyCloudy = clouds("mostlyCloudy")
        // Fair must give at least one cloud and fewer than mostly cloudy.
        assertTrue("$fair < $mostlyCloudy", fair in 1 until mostlyCloudy)
        assertTrue(cloudSky.getLayerB().children.single().isVisible)
        val cloud = field.getClouds()[0]
        val startX = cloud.x
        // Rendering frames at 0 and 2000 ms gives the clouds 2 s of drift without running the
        // looper.
        context.renderer.renderFrame(0)
        context.renderer.renderFrame(2000)
        assertNotEquals(startX, cloud.x)
        // A clear or overcast sky has no cumulus clouds and no clouds at the horizon.
        assertEquals(0, clouds("clear"))
        assertFalse(cloudSky.getLayerB().children.single().isVisible)
        // An overcast sky is one grey sheet.
        val overcast = sky.layer(OvercastLayer::class.java).children.filterIsInstance<CloudSheet>().single()
        assertFalse(overcast.isVisible)
        // Overcast has no cumulus but shows the grey sheet, and switching back to fair hides the
        // sheet again.
        assertEquals(0, clouds("overcast"))
        assertTrue(overcast.isVisible)
        clouds("fair")
        assertFalse(overcast.isVisible)
    }

    @Test
    fun lightningStrikesWhileAThunderstormGoesOnAndTheSkyPlays() {
        val sky = openSky()
        assertTrue(sky.getLayers().any { it is LighteningBox })
        // The host plays the landscape's context with the landscape.
        context.setPlay(true)
        var flashes = 0
        // Each flash fires the water colours' flash signal, so flashes counts the lightning bolts.
        context.waterColors.flashSignal.addLambda { flashes++ }
        // Returns how many flashes occurred in the given seconds of looper time after the moment
        // is applied; null JSON means no weather is given.
        fun weather(json: String?, seconds: Long): Int {
            val before = flashes
            showMoment(context, "2026-06-21T12:00:00Z", json)
            ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)
            return flashes - before
        }
        val storm = """{"sky":{"thunderstorm":{"value":"true"}}}"""
        // 30 s of thunderstorm must give two or more flashes, and 30 s without it none.
        assertTrue(weather(storm, 30) >= 2)
        assertEquals(0, weather(null, 30))
        // A paused landscape has no bolts, and they come back when it plays again.
        context.setPlay(false)
        assertEquals(0, weather(storm, 30))
        context.setPlay(true)
        assertTrue(weather(storm, 30) >= 2)
    }
}
