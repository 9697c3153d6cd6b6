package testutil

import app.sound.SoundManager
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import landscape2.LandscapeContext
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.thread.ThreadRegistry
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.ServerLocationInfo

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
