package testutil

import app.layout2.SkinRegistry
import app.sound.SoundManager
import app.weather.landscape.WeatherStage
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import landscape2.LandscapeContext
import rs.lib.mp.file.FileCache
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.task.ManualTask
import rs.lib.mp.thread.ThreadRegistry
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeHost
import yo.lib.mp.gl.landscape.core.OpenLandscapeTask
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.ServerLocationInfo
import yo.lib.mp.model.location.moment.MomentModel

/**
 * A location selected at a place known to the info collection (Greenwich by default).
 */
fun placeLocation(
    id: String = "2648110",
    latitude: String = "51.48",
    longitude: String = "0.0",
    timeZone: String = "0:00"
): Location {
    val json = Json.parseToJsonElement(
        """{"id":"$id","name":"place","latitude":"$latitude","longitude":"$longitude","e_time_zone":"$timeZone"}"""
    ).jsonObject
    val info = LocationInfo(ServerLocationInfo(json))
    LocationInfoCollection.put(info)
    val location = Location(LocationManager(), "test")
    location.select(info.id)
    return location
}

/**
 * A renderer on the test thread (nothing drawn) of the given size.
 */
fun testRenderer(width: Int = 1000, height: Int = 600): MpPixiRenderer {
    val renderer = MpPixiRenderer("test")
    renderer.threadController = ThreadRegistry.current()
    renderer.setSize(width, height)
    return renderer
}

/**
 * The app's landscape stage on [renderer], with the skin controller that the app's stages have
 * (the sky's controls need it).
 */
fun testStage(renderer: MpPixiRenderer): app.weather.landscape.WeatherStage {
    val stage = app.weather.landscape.WeatherStage(renderer)
    stage.uiManager.controller = object : app.layout2.SkinRegistry() {
        override fun initSkin() {}
    }
    return stage
}

class TestSoundManager : SoundManager("sounds")

/**
 * A landscape context of no particular landscape.
 */
fun testLandscapeContext(
    momentModel: yo.lib.mp.model.location.moment.MomentModel,
    renderer: MpPixiRenderer = testRenderer(),
    soundManager: SoundManager = TestSoundManager()
): LandscapeContext = object : LandscapeContext(renderer, momentModel, soundManager) {}

/**
 * Shows the context's moment at a local time (ISO, read as local) with the location's current
 * weather given as JSON (null: none), as when a weather load ends; the changes are dispatched.
 */
fun showMoment(context: LandscapeContext, isoLocal: String, weatherJson: String?) {
    val momentModel = context.momentModel
    momentModel.moment.setLocalTime(java.time.Instant.parse(isoLocal).toEpochMilli())
    val json = weatherJson?.let { Json.parseToJsonElement(it) as kotlinx.serialization.json.JsonObject }
    momentModel.location.weather.current.weather.reflectJson(json, "current")
    momentModel.invalidateWeather()
    context.applyAndValidate()
}

/**
 * Opens the landscape [id], built by [factory], as the main window does: through
 * OpenLandscapeTask into a LandscapeHost on a 1000 x 600 weather stage, run to its end.
 */
fun openLandscape(id: String, factory: () -> Any): Pair<OpenLandscapeTask, LandscapeHost> = openLandscape(id, factory, null)

/**
 * As [openLandscape], with [localPath] the landscape's folder, as its manifest load would give it.
 */
fun openLandscape(id: String, factory: () -> Any, localPath: String?): Pair<OpenLandscapeTask, LandscapeHost> {
    val renderer = testRenderer(1000, 600)
    val stage = WeatherStage(renderer)
    stage.uiManager.controller = object : SkinRegistry() {
        override fun initSkin() {}
    }
    val context = testLandscapeContext(MomentModel(placeLocation(), "test"), renderer)
    context.getEffects().map[id] = factory
    LandscapeInfoCollection.put(LandscapeInfo(id).also {
        it.manifest = LandscapeManifest()
        it.localPath = localPath
    })
    val host = LandscapeHost(context)
    stage.addChild(host)
    host.setSize(1000f, 600f)
    // A season download that an earlier test of this JVM left running (its answer went with that
    // test's looper) never finishes, and the file cache would hold this landscape's behind it.
    FileCache.register(ManualTask().apply { start(); done() })
    val task = OpenLandscapeTask(host, id)
    runToFinish(task)
    return Pair(task, host)
}

/**
 * Opens [landscape] as the landscape load does (init, preload, into a host on a 1000 x 600 stage)
 * at ten in the morning in [weatherJson]; [beforePreload] first hands parts their own art. The
 * host, not yet playing.
 */
fun openOnStage(landscape: Landscape, id: String, weatherJson: String?, beforePreload: (MpPixiRenderer) -> Unit = {}): LandscapeHost {
    val renderer = testRenderer(1000, 600)
    val stage = testStage(renderer)
    val context = testLandscapeContext(MomentModel(placeLocation(), "test"), renderer)
    showMoment(context, "2026-06-15T10:00:00Z", weatherJson)
    landscape.attach(context, LandscapeInfo(id).also {
        it.manifest = LandscapeManifest().apply { defaultView.width = 1000; defaultView.height = 600 } })
    beforePreload(renderer)
    runToFinish(landscape.createPreloadTask())
    val host = LandscapeHost(context)
    stage.addChild(host)
    host.setSize(1000f, 600f)
    host.landscape = landscape
    return host
}
