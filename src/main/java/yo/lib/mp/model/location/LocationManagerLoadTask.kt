/*
 * Loads saved locations and location manager properties from the options database and puts them
 * into the shared LocationInfoCollection. doStart reads everything in a DbTransaction on the IO
 * dispatcher. Back on the Main dispatcher, it either reports a rollback error or marks first
 * launch, adds the locations, feeds the stored property json to the repository and calls done.
 * addLocationInfos checks that it runs on the clock's controlled thread. Only a successful finish
 * makes the manager apply the loaded state.
 */
package yo.lib.mp.model.location

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import core.Clock
import app.bridge.ErrorReporter
import log.Log2

import json.JsonHelper

import rs.lib.mp.RsError
import app.json.JsonUtil
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

import yo.lib.mp.model.database.MpOptionsDatabaseAccess

import kotlinx.serialization.json.JsonObject

class LocationManagerLoadTask(
    val locationManager: LocationManager
) : Task2() {
    override fun doStart() {
        runBlocking {
            Clock.coroutineScope().launch(Dispatchers.Main) {
                runBlocking {
                    try {
                        val transaction = withContext(Dispatchers.IO) {
                            DbTransaction().also {
                                it.run()
                            }
                        }
                        // A cancelled task returns here without calling done or errorFinish.
                        if (isCancelled) {
                            return@runBlocking
                        }
                        // error is set only by the rollback handler in DbTransaction, so a failed
                        // read arrives here as this value.
                        val error = transaction.error
                        if (error != null) {
                            errorFinish(error)
                            return@runBlocking
                        }

                        // An empty location table is taken as the first launch.
                        locationManager.repository.setFirstLaunch(transaction.locationMap.isEmpty())
                        addLocationInfos(transaction.locationMap)
                        // json stays null when no "location" property row exists, and then the
                        // repository reads nothing.
                        transaction.json?.let {
                            locationManager.repository.readJson(it)
                        }
                        done()
                    } catch (e: Exception) {
                        Log2.error(e.stackTraceToString())
                        throw e
                    }
                }
            }
        }
    }

    /**
     * Puts copies of the loaded locations into [LocationInfoCollection], adding the city of
     * each district, and makes sure Oxford is present.
     */
    fun addLocationInfos(readLocationMap: HashMap<String, LocationInfo>) {
        Clock.threadController().checkThread()
        // Entries are gathered first so that a district's city can be found among the loaded
        // locations before the loop reaches it.
        val hashMap = LinkedHashMap<String, LocationInfo>()
        for (entry in readLocationMap.entries) {
            hashMap[entry.key] = entry.value.copy()
        }
        for (entry in hashMap.entries) {
            val id = entry.key
            val value = entry.value
            value.threadController = Clock.threadController()
            val serverInfo = value.serverInfo
            // For a district, the city is looked up in the collection first, then in the loaded
            // map; a city found only in the map is put before the district, so after this step
            // both are present.
            if (serverInfo.isDistrict) {
                val cityId = LocationId.normalizeIdOrNull(serverInfo.cityId)
                var collectionCityInfo = LocationInfoCollection.getOrNull(cityId)
                collectionCityInfo?.threadController = Clock.threadController()
                if (collectionCityInfo == null) {
                    collectionCityInfo = hashMap[cityId]
                    if (collectionCityInfo == null) {
                        ErrorReporter.Debug.setExtra("id", id)
                        ErrorReporter.Debug.setExtra("cityId", cityId)
                        ErrorReporter.Debug.report(IllegalStateException("cityInfo missing".toString()))
                        // A missing city stops the whole method, so the remaining entries and the
                        // default location below are not added.
                        return
                    }
                    LocationInfoCollection.put(collectionCityInfo)
                }
            }
            // Locations already in the collection are kept as they are and not replaced by the
            // loaded ones.
            if (LocationInfoCollection.getOrNull(id) == null) {
                LocationInfoCollection.put(value)
            }
        }
        // The check uses the map read from the database, not the collection.
        if (!readLocationMap.containsKey("gn:2640729")) {
            val oxfordJson = JsonHelper.toJsonObject(
                JsonUtil.parse(
                    """        {
            "landscape": "com.yowindow.village",
		    "server": {
                "id": "gn:2640729",
                "name": "Oxford",
                "path": "2635167/6269131/2640729",
                "latitude": "51.75",
                "longitude": "-1.26",
                "e_time_zone": "01:00",
                "season_map": "02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter",
                "icao": "EGTK",
                "e_digest": "c2f98733a6e2bbcce98286a1694b0d47_01:00"
            }
        }"""
                )
            )
            val parent = LocationInfo(null)
            // readJson returning false means the embedded record could not be read, which is
            // treated as fatal.
            if (!parent.readJson(oxfordJson)) {
                throw RuntimeException("oxford data are broken")
            }
            LocationInfoCollection.put(parent)
        }
    }

    override fun doFinish(e: TaskEvent) {
        // Results are applied only after success; a cancelled or failed finish applies nothing.
        if (!isSuccess()) return
        locationManager.apply()
    }

    /**
     * Results are left in these fields for doStart to read after run returns.
     */
    class DbTransaction : Runnable {
        var json: JsonObject? = null
        val locationMap: HashMap<String, LocationInfo> = HashMap()
        var error: RsError? = null

        override fun run() {
            Log2.log("DbTransaction.run()")
            val db = MpOptionsDatabaseAccess.db
            try {
                db.transaction {
                    afterRollback {
                        Log2.log("afterRollback()")
                        ErrorReporter.Debug.report(IllegalStateException("jsonMap transaction error, LocationManager properties were not loaded.".toString()))
                        error = RsError("error", "Error")
                    }
                    afterCommit {
                        Log2.log("afterCommit()")
                    }
                    // Rethrowing rolls the transaction back, which runs afterRollback and sets
                    // error.
                    try {
                        val propertyRow = db.propertyQueries.get("location").executeAsOneOrNull()
                        val propertyValueString = propertyRow?.value
                        if (propertyValueString != null) {
                            json = JsonUtil.parseObject(propertyValueString)
                        }
                        val rows = db.locationQueries.selectAll().executeAsList()
                        for (row in rows) {
                            val info = LocationInfo.parseJsonString(row.json)
                            locationMap[row.id] = info
                        }
                    } catch (e: Exception) {
                        Log2.error(e.stackTraceToString())
                        throw e
                    }
                }
            } catch(e: Exception) {
                ErrorReporter.Debug.report(e)
            }
            Log2.log("DbTransaction.run() finished")
        }
    }
}
