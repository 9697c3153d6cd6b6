/*
 * Serves as the location manager's persistence layer. An info change adds its id to changedInfoIds
 * and calls scheduleWriteJson. That call posts at most one pending job to the thread controller.
 * The job runs a Task2 whose writeNow stores the manager's JSON and each changed info in a single
 * database transaction. readJson goes the other way and drops every id missing from
 * LocationInfoCollection, so the infos must be in the collection before it runs or their ids are
 * lost.
 */
package yo.lib.mp.model.location

import app.bridge.ErrorReporter
import core.Clock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import log.Log2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

/**
 * Keeps the location manager's state in the options database: the "location" property (recents,
 * favorites, selection, home, geo-location) and a row for each location info. Writes are
 * gathered and made once, on the next tick of the thread after a change.
 */
class LocationRepository(private val manager: LocationManager) {
    /**
     * When true, checkThread asks the thread controller to verify the calling thread in
     * startModelListening, scheduleWriteJson and readJson; writeNow and writeJson do no check of
     * their own.
     */
    var isMainThreadProtectionEnabled = false

    private var firstLaunch = false
    private var isWritePending = false
    /**
     * A set, so an info changed several times before a write is stored once; ids keep the order of
     * their first change.
     */
    private val changedInfoIds = LinkedHashSet<String>()

    fun isFirstLaunch(): Boolean = firstLaunch

    fun setFirstLaunch(value: Boolean) {
        firstLaunch = value
    }

    private fun checkThread() {
        if (isMainThreadProtectionEnabled) Clock.threadController().checkThread()
    }

    /**
     * From now on each location info that is put or applied is stored.
     */
    fun startModelListening() {
        checkThread()
        LocationInfoCollection.onChange.add(onInfoChange)
        // infos known before the listening started are stored with the first write
        changedInfoIds.addAll(LocationInfoCollection.getMap().keys)
    }

    private val onInfoChange = EventListener<LocationInfo> { info ->
        changedInfoIds.add(info.id)
        scheduleWriteJson()
    }

    /**
     * Tells of each write as it starts, so the app can wait for it before it stops.
     */
    class WriteTransactionTask {
        @JvmField
        val onStartSignal = Signal<TaskEvent>()
    }

    private val writeTransactionTask = WriteTransactionTask()

    fun getWriteTransactionTask(): WriteTransactionTask = writeTransactionTask

    fun scheduleWriteJson() {
        checkThread()
        // Coalescing: a second call while the posted job has not yet run returns here, so ten
        // quick changes yield one write.
        if (isWritePending) return
        isWritePending = true
        Clock.threadController().post {
            // Cleared before the write, so a change made during writeNow posts a fresh write
            // instead of being lost.
            isWritePending = false
            val task = object : Task2() {
                override fun doStart() {
                    writeNow()
                    done()
                }
            }
            task.name = "LocationRepository.write"
            // Added before start(), so listeners of writeTransactionTask hear of the write as it
            // begins.
            task.onStartSignal.add(EventListener { writeTransactionTask.onStartSignal.dispatch(TaskEvent("start", task)) })
            task.start()
        }
    }

    private fun writeNow() {
        val json = JsonUtils.stringify(writeJson())
        // Ids whose info has left the collection are dropped by mapNotNull and not written.
        val infos = changedInfoIds.mapNotNull { LocationInfoCollection.getOrNull(it) }
            .map { it.id to JsonUtils.stringify(it.writeJson()) }
        // Cleared before the transaction: if it throws, the failure is logged and reported, and
        // those ids are written again only after they change once more.
        changedInfoIds.clear()
        val db = MpOptionsDatabaseAccess.db
        try {
            // The property and the info rows go in one transaction, so either all of them are
            // stored or none.
            db.transaction {
                db.propertyQueries.put("location", json)
                for ((id, infoJson) in infos) {
                    db.locationQueries.insertOrReplace(id, infoJson)
                }
            }
        } catch (e: Exception) {
            Log2.error("LocationRepository write failed, ${e.message}")
            ErrorReporter.Debug.report(e)
        }
    }

    fun writeJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtils.put(map, "selectedId", manager.selectedId)
        JsonUtils.put(map, "fixedHomeId", manager.fixedHomeId)
        JsonUtils.putBoolean(map, "geoLocationEnabled", manager.isGeoLocationEnabled)
        map["recents"] = JsonArray(manager.recentLocations.map { id ->
            val item = LinkedHashMap<String, JsonElement>()
            JsonUtils.put(item, "id", id)
            // Only true is written; readJson reads a missing flag as false. E.g. recents a, b with
            // b favorite give [{"id":"a"},{"id":"b","favorite":true}].
            if (manager.recentLocationMap[id]?.isFavorite == true) JsonUtils.putBoolean(item, "favorite", true)
            JsonObject(item)
        })
        val geo = manager.geoLocationInfo
        val geoMap = LinkedHashMap<String, JsonElement>()
        JsonUtils.put(geoMap, "id", geo.locationId)
        // A NaN coordinate leaves its key out; readJson turns a missing coordinate back into NaN.
        if (!geo.latitude.isNaN()) geoMap["latitude"] = JsonPrimitive(geo.latitude)
        if (!geo.longitude.isNaN()) geoMap["longitude"] = JsonPrimitive(geo.longitude)
        JsonUtils.put(geoMap, "landscape", geo.landscape)
        // Writes the keys "currentProviderId" and "forecastProviderId".
        for (request in PROVIDER_REQUESTS) JsonUtils.put(geoMap, request + "ProviderId", geo.getProviderId(request))
        map["geo"] = JsonObject(geoMap)
        map["visited"] = JsonArray(manager.geoLocationMonitor.visitedLocationIds.map { JsonPrimitive(it) })
        // Written only when there is an ip location info with a non-null id.
        manager.ipLocationInfo?.locationId?.let { JsonUtils.put(map, "ipLocationId", it) }
        return JsonObject(map)
    }

    /**
     * Restores what [writeJson] stored; ids whose info is not known are left out.
     */
    fun readJson(json: JsonObject) {
        checkThread()
        JsonUtils.getArray(json, "recents")?.let { recents ->
            manager.recentLocations.clear()
            manager.recentLocationMap.clear()
            for (item in recents) {
                val id = JsonUtils.getString(item, "id") ?: continue
                // Skips unknown infos and repeated ids, so the first occurrence keeps its place.
                if (LocationInfoCollection.getOrNull(id) == null || manager.recentLocationMap.containsKey(id)) continue
                manager.recentLocations.add(id)
                manager.recentLocationMap[id] = LocationManager.RecentLocation(JsonUtils.getBoolean(item, "favorite", false))
            }
        }
        JsonUtils.getString(json, "fixedHomeId")?.let {
            if (LocationInfoCollection.getOrNull(it) != null) manager.fixedHomeId = it
        }
        // Always overwritten: a JSON without the key turns geo-location off.
        manager.isGeoLocationEnabled = JsonUtils.getBoolean(json, "geoLocationEnabled", false)
        JsonUtils.getObject(json, "geo")?.let { geo ->
            val info = manager.geoLocationInfo
            // An unknown id leaves the previous locationId in place.
            JsonUtils.getString(geo, "id")?.let { if (LocationInfoCollection.getOrNull(it) != null) info.locationId = it }
            info.setCoordinates(
                JsonUtils.getString(geo, "latitude")?.toDoubleOrNull() ?: Double.NaN,
                JsonUtils.getString(geo, "longitude")?.toDoubleOrNull() ?: Double.NaN
            )
            info.landscape = JsonUtils.getString(geo, "landscape")
            for (request in PROVIDER_REQUESTS) info.setProviderId(request, JsonUtils.getString(geo, request + "ProviderId"))
            // Listeners of the geo info hear once, and only if a setter above changed something.
            info.apply()
        }
        JsonUtils.getArray(json, "visited")?.let { visited ->
            val ids = manager.geoLocationMonitor.visitedLocationIds
            ids.clear()
            for (item in visited) {
                // Entries that are not primitives are skipped.
                val id = (item as? JsonPrimitive)?.content ?: continue
                if (LocationInfoCollection.getOrNull(id) != null) ids.add(id)
            }
        }
        JsonUtils.getString(json, "ipLocationId")?.let {
            if (LocationInfoCollection.getOrNull(it) != null) {
                val ipInfo = IpLocationInfo()
                ipInfo.locationId = it
                manager.ipLocationInfo = ipInfo
            }
        }
        JsonUtils.getString(json, "selectedId")?.let {
            // "#home" is accepted without a lookup; any other id must have a known info.
            if (it == "#home" || LocationInfoCollection.getOrNull(it) != null) manager.selectedId = it
        }
    }

    private companion object {
        /** The requests whose provider the geo location kept before providers moved to WeatherManager. */
        val PROVIDER_REQUESTS = listOf("current", "forecast")
    }
}
