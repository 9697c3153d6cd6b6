/*
 * Saves and restores the landscape catalogue as two JSON texts in the options database's property
 * table: the array of landscape infos under PROPERTY_INFOS and the manager options under
 * PROPERTY_OPTIONS. LoadTask reads both on the background thread, then fills
 * LandscapeInfoCollection from the native infos and the stored entries. start() may be called only
 * after that load has succeeded. It attaches a listener, so each collection change, removal or
 * options update rebuilds the whole JSON and writes it in a background task. ids records which
 * infos belong in the saved array and in what order.
 */
package yo.lib.mp.model.landscape

import app.json.JsonUtil
import core.Clock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.AsyncTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBase
import time.TimeUtils
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

/**
 * The landscape catalogue on the device: the landscapes built into the app and those the user
 * has opened, with the user's state for each, kept in the options database. [loadTask] fills
 * LandscapeInfoCollection; after [start], every change of the collection is saved.
 */
class LandscapeRepository {
    /**
     * The stored options of the landscape manager (the random landscape's state), null when
     * nothing was stored yet.
     */
    var optionsJson: JsonObject? = null
        private set

    /** The ids of the infos that are saved, in the order they came. */
    private val ids = LinkedHashSet<String>()

    /**
     * Makes start() add the listener only once.
     */
    private var isStarted = false

    val loadTask = LoadTask()

    private val onCollectionChange = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            // The collection must dispatch a DeltaEvent carrying a LandscapeInfoCollectionDelta,
            // or the cast throws. Every id in the delta joins ids, even one no longer held,
            // because save skips ids that the collection does not return.
            val delta = (e as DeltaEvent).value as LandscapeInfoCollectionDelta
            ids.addAll(delta.map.keys)
            save()
        }
    }

    fun start() {
        // The listener can only be attached after the load, so collection changes made while
        // LoadTask fills the collection are not saved.
        check(loadTask.isSuccess) { "landscapes not loaded" }
        if (isStarted) return
        isStarted = true
        LandscapeInfoCollection.onChange.add(onCollectionChange)
    }

    /**
     * Takes the landscape out of the catalogue; its files stay where they are.
     */
    fun removeLandscape(landscapeId: String) {
        if (LandscapeInfoCollection.has(landscapeId)) LandscapeInfoCollection.remove(landscapeId)
        // Dropping the id from ids as well keeps it out of the array that the next save writes.
        ids.remove(landscapeId)
        save()
    }

    /**
     * Stores the landscape manager's options, saved with the catalogue.
     */
    fun setOptionsJson(json: JsonObject?) {
        optionsJson = json
        save()
    }

    private fun save() {
        // Both JSON texts are built on the calling thread, so the background write stores this
        // snapshot even if infos change before it runs.
        val infos = ArrayList<JsonElement>()
        for (id in ids) {
            val info = LandscapeInfoCollection.get(id) ?: continue
            infos.add(writeInfo(info))
        }
        val infosText = JsonUtils.toJsonString(JsonArray(infos))
        val optionsText = optionsJson?.let { JsonUtils.toJsonString(it) }
        object : AsyncTask(Clock.backgroundThread()) {
            override fun doRun() {
                val queries = MpOptionsDatabaseAccess.db.propertyQueries
                queries.put(PROPERTY_INFOS, infosText)
                // When optionsJson is null, the stored options row is left as it was; only the
                // infos row is written every time.
                if (optionsText != null) queries.put(PROPERTY_OPTIONS, optionsText)
            }
        }.start()
    }

    /**
     * Reads the stored catalogue on the background thread, then puts the native infos and the
     * stored ones into the collection on the main thread.
     */
    inner class LoadTask : TaskBase() {
        private var infosJson: JsonArray? = null
        private var storedOptions: JsonObject? = null

        private val readTask = object : AsyncTask(Clock.backgroundThread()) {
            override fun doRun() {
                val queries = MpOptionsDatabaseAccess.db.propertyQueries
                // A stored value that parses to something other than a JSON array gives null, and
                // then no stored infos are read.
                infosJson = queries.get(PROPERTY_INFOS).executeAsOneOrNull()?.let { JsonUtils.parse(it.value) as? JsonArray }
                storedOptions = queries.get(PROPERTY_OPTIONS).executeAsOneOrNull()?.let { JsonUtil.parseObject(it.value) }
            }
        }

        override fun doInit() {
            add(readTask)
        }

        override fun doChildFinish(childTask: Task2) {
            // Only a successful read continues; on failure the collection and optionsJson stay as
            // they were.
            if (childTask !== readTask || !childTask.isSuccess) return
            optionsJson = storedOptions
            // Native infos are loaded and initComplete is called only for a collection that is not
            // yet initialized; a later run over an initialized collection just merges the stored
            // entries into it.
            if (!LandscapeInfoCollection.isInitialized()) {
                NativeLandscapeInfos.load()
            }
            // Each element must be a JSON object, or the cast throws.
            infosJson?.forEach { readInfo(it as JsonObject) }
            if (!LandscapeInfoCollection.isInitialized()) {
                LandscapeInfoCollection.initComplete()
            }
        }
    }

    private fun readInfo(json: JsonObject) {
        // An entry without an id is skipped; an id that the collection does not hold gets a new
        // info, which is put into the collection before its fields are set.
        val id = JsonUtils.getString(json, "id") ?: return
        var info = LandscapeInfoCollection.get(id)
        if (info == null) {
            info = LandscapeInfo(id)
            LandscapeInfoCollection.put(info)
        }
        ids.add(id)
        info.localPath = JsonUtils.getString(json, "localPath")
        info.serverVersionCheckTimestamp = TimeUtils.parseTime(JsonUtils.getString(json, "serverVersionCheck"))
        // A missing trialDaysCounter or rewardedTrial keeps the info's current value, while the
        // flags and openCounter below fall back to false and 0.
        info.trialDaysCounter = JsonUtils.getInt(json, "trialDaysCounter", info.trialDaysCounter)
        info.trialTimestamp = TimeUtils.parseTime(JsonUtils.getString(json, "trialTimestamp"))
        info.rewardedTrial = JsonUtils.getBoolean(json, "rewardedTrial", info.rewardedTrial)
        info.isNew = JsonUtils.getBoolean(json, "new", false)
        info.isNotified = JsonUtils.getBoolean(json, "notified", false)
        info.isRedownloadPending = JsonUtils.getBoolean(json, "redownloadPending", false)
        info.openCounter = JsonUtils.getInt(json, "openCounter", 0)
        info.setReloadPending(JsonUtils.getBoolean(json, "reloadPending", false))
        info.setFilesExpirationGmt(TimeUtils.parseTime(JsonUtils.getString(json, "filesExpiration")))
        // Orientation 1 reads the portrait key and orientation 2 the landscape key, matching
        // getOrientationInfo. A missing key leaves that orientation's transform as it was, and
        // missing fields inside it default to scale 1 and pan 0,0.
        for (orientation in 1..2) {
            val transformJson = JsonUtils.getJsonObject(json, ORIENTATION_KEYS[orientation - 1]) ?: continue
            val transform = LandscapeTransform()
            transform.scale = JsonUtils.getFloat(transformJson, "scale", 1f)
            transform.pan.x = JsonUtils.getFloat(transformJson, "x", 0f)
            transform.pan.y = JsonUtils.getFloat(transformJson, "y", 0f)
            info.getOrientationInfo(orientation).transform = transform
        }
        // Dispatches the delta gathered by the setters above as one change.
        info.apply()
    }

    /**
     * Writes the same keys that readInfo reads, with times formatted through TimeUtils for
     * parseTime to read back; an orientation without a user transform is left out.
     */
    private fun writeInfo(info: LandscapeInfo): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtils.putString(map, "id", info.id)
        JsonUtils.putString(map, "localPath", info.localPath)
        JsonUtils.putString(map, "serverVersionCheck", TimeUtils.formatTime(info.serverVersionCheckTimestamp))
        JsonUtils.putInt(map, "trialDaysCounter", info.trialDaysCounter)
        JsonUtils.putString(map, "trialTimestamp", TimeUtils.formatTime(info.trialTimestamp))
        JsonUtils.putBoolean(map, "rewardedTrial", info.rewardedTrial)
        JsonUtils.putBoolean(map, "new", info.isNew, false)
        JsonUtils.putBoolean(map, "notified", info.isNotified, false)
        JsonUtils.putBoolean(map, "redownloadPending", info.isRedownloadPending, false)
        JsonUtils.putInt(map, "openCounter", info.openCounter, 0)
        JsonUtils.putBoolean(map, "reloadPending", info.isReloadPending(), false)
        JsonUtils.putString(map, "filesExpiration", TimeUtils.formatTime(info.getFilesExpirationGmt()))
        for (orientation in 1..2) {
            val transform = info.getOrientationInfo(orientation).transform ?: continue
            val t = LinkedHashMap<String, JsonElement>()
            JsonUtils.putFloat(t, "scale", transform.scale)
            JsonUtils.putFloat(t, "x", transform.pan.x)
            JsonUtils.putFloat(t, "y", transform.pan.y)
            map[ORIENTATION_KEYS[orientation - 1]] = JsonObject(t)
        }
        return JsonObject(map)
    }

    companion object {
        const val PROPERTY_INFOS = "landscapeInfos"
        const val PROPERTY_OPTIONS = "landscapeOptions"
        private val ORIENTATION_KEYS = arrayOf("portrait", "landscape")
    }
}
