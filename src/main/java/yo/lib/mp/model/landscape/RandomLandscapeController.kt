/*
 * Rotates a randomly chosen landscape. It tracks the current id, a downloaded next id, whether the
 * current landscape has been seen and a local switch time, and it persists them through readJson()
 * and writeJson(). start() reads the saved options, seeCurrent() marks the current landscape seen
 * and fixes the switch time, and onNextReady() records a download. updateSwitch() then either
 * switches at once or arms switchTimer. switchLandscape() promotes next to current and asks
 * RandomLandscapeDownloadHelper for the next download. Each persisted property's setter calls
 * host.invalidate() once initialised is true.
 */
package yo.lib.mp.model.landscape

import app.bridge.BuildFlags
import core.Clock
import app.bridge.ErrorReporter

import rand.Random2

import timer.DelayTimer
import time.TimeUtils

import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtils

import yo.lib.mp.model.LandscapeManager
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoRandomLandscapeController

class RandomLandscapeController(private val host: LandscapeManager) : YoRandomLandscapeController() {
    private val defaultCurrentId = "http://landscape.${YoModel.rootDomain}/l/2469"

    /**
     * Set by readJson(); until then, property changes do not invalidate the host.
     */
    private var initialised = false

    @JvmField
    val onSwitch = Signal()

    /**
     * Incremented once per switch and persisted.
     */
    var counter = 0L
        set(value) {
            if (field == value) return
            field = value
            if (initialised) {
                host.invalidate()
            }
        }

    override var nextId: String? = null
        set(value) {
            if (field == value) return
            field = value
            if (initialised) {
                host.invalidate()
            }
        }

    /**
     * GMT time for the next download, set with a random offset when switchTimer fires; while
     * TimeUtils.isNull() holds for it, computeNextLoadDelayMs() returns 0.
     */
    private var nextLoadGmt = 0L
    private var currentSeen = false
        set(value) {
            if (field == value) return
            field = value
            if (initialised) {
                host.invalidate()
            }
        }

    /**
     * Local time of the next switch. Moving it to a different day, as TimeUtils.getDay() reports,
     * also zeroes todayLandscapeDownloadCount, so the daily count follows the switch day.
     */
    private var switchLocalTime = 0L
        set(millis: Long) {
            val lastDay: Long = field
            if (field == millis) return
            if (TimeUtils.getDay(lastDay) != TimeUtils.getDay(millis)) {
                todayLandscapeDownloadCount = 0L
            }
            field = millis
            if (initialised) {
                host.invalidate()
            }
        }

    private var todayLandscapeDownloadCount = 0L
        set(millis: Long) {
            if (field == millis) return
            field = millis
            if (initialised) {
                host.invalidate()
            }
        }

    /**
     * Created with a 24-hour delay; scheduleSwitch() replaces the delay before each start.
     */
    private val switchTimer = DelayTimer(86400000L, 1)

    private val onTickSwitch = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            if (nextId == null) {
                // no landscape to switch to yet
                return
            }
            // The random fraction spreads the next download over up to 2 hours in release builds,
            // or up to landscapeSwitchDelayMs/12 in debug builds, which is 60000/12 = 5000 ms when
            // start() has shortened the delay.
            val delay = ((if (BuildFlags.isDebug) landscapeSwitchDelayMs / 12 else 7200000L) * Random2.nextDouble()).toLong()
            nextLoadGmt = TimeUtils.getGmtNow() + delay
            // switchLandscape() reads nextLoadGmt through computeNextLoadDelayMs(), so it must be
            // set first.
            switchLandscape()
        }
    }
    /**
     * 24 hours; start() shortens it to one minute in debug builds unless the store is
     * Store.HUAWEI.
     */
    private var landscapeSwitchDelayMs = 86400000L

    /**
     * Keeps the result within zero to one day: a time already past gives 0, and anything over a
     * day is reported and replaced by landscapeSwitchDelayMs.
     */
    private fun computeNextLoadDelayMs(): Long {
        if (TimeUtils.isNull(nextLoadGmt)) return 0L
        val utcMillis = TimeUtils.getGmtNow()
        val delay = nextLoadGmt - utcMillis
        return when {
            delay < 0L -> {
                0L
            }

            delay > 86400000L -> {
                ErrorReporter.setExtra("delayMs", delay)
                ErrorReporter.report(IllegalStateException("delay exceeds a day, replaced with regular delay"))
                landscapeSwitchDelayMs
            }

            else -> delay
        }
    }

    override var currentId: String = defaultCurrentId
        set(value) {
            if (field == value) return
            field = value
            if (initialised) {
                host.invalidate()
            }
        }
    val historyList: ArrayList<String> = ArrayList<String>(7)

    /**
     * True once the stored switch time has passed.
     */
    override val isCurrentExpired: Boolean
        get() : Boolean {
            val e = TimeUtils.getLocalNow()
            return switchLocalTime - e < 0L
        }

    /**
     * Rounds the current local time up to the next multiple of landscapeSwitchDelayMs.
     */
    private fun findNextSwitchLocalTime() = ((TimeUtils.getLocalNow() + landscapeSwitchDelayMs) / landscapeSwitchDelayMs) * landscapeSwitchDelayMs

    /**
     * Replaces historyList with the ids from the saved history array, skipping entries that have
     * no id.
     */
    private fun readHistory(json: JsonObject?) {
        historyList.clear()
        val historyJson = JsonUtils.getJsonArray(json, "history") ?: return
        val n = historyJson.size
        for (i in 0 until n) {
            val element = historyJson[i]
            val id = JsonUtils.getString(element, "id")
            if (id != null) {
                historyList.add(id)
            }
        }
    }

    /**
     * Schedules next switch. It can be called after current seen.
     */
    private fun scheduleSwitch(delayMs: Long) {
        // Shares this precondition with switchLandscape(): no switch is armed until the current
        // landscape has been seen.
        if (!currentSeen) {
            throw IllegalStateException("current is not seen yet")
        }
        switchTimer.setDelay(delayMs)
        switchTimer.reset()
        switchTimer.start()
    }

    /**
     * Schedule switch if needed and possible.
     */
    private fun updateSwitch() {
        if (!currentSeen) return
        if (nextId == null) return
        // When there is no stored switch time, or it has already passed, the switch happens now
        // instead of waiting.
        if (TimeUtils.isNull(switchLocalTime)) {
            switchLandscape()
            return
        }
        val nowLocalTime = TimeUtils.getLocalNow()
        var delta = switchLocalTime - nowLocalTime
        if (delta <= 0L) {
            switchLandscape()
            return
        }
        // A delta over 24 hours is reported and capped, so the timer never waits longer than a
        // day.
        if (delta > 86400000L) {
            ErrorReporter.report(IllegalStateException("delta is longer than 24 hours, rescheduled"))
            delta = 86400000L
        }
        scheduleSwitch(delta)
    }

    /**
     * Called when a next landscape has been downloaded. If the current landscape is seen and its
     * switch time has passed, the switch happens right away.
     */
    fun onNextReady(landscapeId: String) {
        nextId = landscapeId
        // The count resets when switchLocalTime moves to another day. In release builds, a third
        // or later download that day is reported but still accepted.
        todayLandscapeDownloadCount++
        if (!BuildFlags.isDebug && todayLandscapeDownloadCount > 2) {
            ErrorReporter.setExtra("todayLandscapeDownloadCount", todayLandscapeDownloadCount)
            ErrorReporter.report(IllegalStateException("Too many landscape downloads today"))
        }
        host.apply()
        updateSwitch()
    }

    /**
     * Writes the ids oldest first as {id} objects, the shape readHistory() expects.
     */
    private fun writeHistory(options: HashMap<String, JsonElement>) {
        val historyJson = ArrayList<JsonElement>()
        for (id in historyList) {
            val historyEntry: MutableMap<String, JsonElement> = LinkedHashMap()
            JsonUtils.putString(historyEntry, "id", id)
            historyJson += JsonObject(historyEntry)
        }
        JsonUtils.putJsonArray(options, "history", JsonArray(historyJson))
    }

    fun readJson(json: JsonObject?) {
        val currentJson = JsonUtils.getJsonObject(json, "current")
        if (currentJson != null) {
            // A current object must have an id. If current is absent, currentId keeps its value,
            // which is the default on the first read.
            currentId = JsonUtils.getString(currentJson, "id")
                ?: throw IllegalStateException("current id is null")
            currentSeen = JsonUtils.getBoolean(currentJson, "seen", false)
        }
        // Cleared first so that an earlier next id does not survive when the JSON has no next.
        nextId = null
        val nextJson = JsonUtils.getJsonObject(json, "next")
        if (nextJson != null) {
            nextId = JsonUtils.getString(nextJson, "id")
        }
        // On the first call this comes after currentId, currentSeen and nextId are set, so only
        // the assignments below can invalidate the host.
        initialised = true
        counter = JsonUtils.getLong(json, "counter", 0L)
        // Assigned before todayLandscapeDownloadCount, so a day change here resets the count and
        // the stored count then overwrites that reset.
        switchLocalTime = TimeUtils.parseTime(JsonUtils.getString(json, "switchLocalTime"))
        todayLandscapeDownloadCount = JsonUtils.getLong(json, "todayLandscapeDownloadCount", 0L)
        readHistory(json)
    }

    /**
     * Marks the current landscape as seen, schedules the next download and the switch.
     */
    fun seeCurrent(): String {
        // Must run on the Clock thread, as must switchLandscape() and
        // RandomLandscapeDownloadHelper.scheduleNextDownload().
        Clock.get().checkThread()
        // A download is requested only when no next landscape is waiting, using the delay derived
        // from nextLoadGmt.
        if (nextId == null) {
            RandomLandscapeDownloadHelper.scheduleNextDownload(computeNextLoadDelayMs())
        }
        if (!currentSeen) {
            currentSeen = true
            if (TimeUtils.isNull(switchLocalTime)) {
                // With a one-day delay and a local time of 90,000,000 ms, this gives (176,400,000
                // / 86,400,000) * 86,400,000 = 172,800,000. A local time of exactly 86,400,000
                // also gives 172,800,000, so the result is always later than now.
                switchLocalTime = findNextSwitchLocalTime()
            }
        }
        host.apply()
        updateSwitch()
        return currentId
    }

    fun start() {
        readJson(YoModel.landscapeRepo.optionsJson)
        if (BuildFlags.isDebug && YoModel.store !== Store.HUAWEI) {
            landscapeSwitchDelayMs = 60000L
        }
        switchTimer.onTick.add2(onTickSwitch)
        // Without a next id there is nothing to switch to, but the timer listener is already
        // attached so later calls can arm it.
        if (nextId == null) {
            return
        }
        updateSwitch()
    }

    fun switchLandscape() {
        Clock.get().checkThread()
        if (!currentSeen) {
            throw IllegalStateException("current is not seen yet")
        }
        // Remove then add moves currentId to the end without duplicates, and beyond 7 entries the
        // oldest is dropped; for example, [a, b, c] with current b becomes [a, c, b].
        historyList.remove(currentId)
        historyList.add(currentId)
        if (historyList.size > 7) {
            historyList.removeAt(0)
        }
        currentId = nextId ?: throw IllegalStateException("nextId is null unexpectedly")
        counter++
        currentSeen = false
        nextId = null
        // Stopped because a switch can come from updateSwitch() while the timer is still pending.
        if (switchTimer.isActive) {
            switchTimer.stop()
        }
        // A new period is counted from now, so the new current landscape must be seen and this
        // time reached before the next switch.
        switchLocalTime = findNextSwitchLocalTime()
        host.apply()
        // Listeners run after host.apply(), so they see the switched state.
        onSwitch.dispatch()
        // When the switch came from the timer, this uses the random nextLoadGmt just set;
        // computeNextLoadDelayMs() keeps it within zero to one day.
        RandomLandscapeDownloadHelper.scheduleNextDownload(computeNextLoadDelayMs())
    }

    fun writeJson(map: HashMap<String, JsonElement>) {
        // The default current id is not written, so readJson() falls back to it when current is
        // absent.
        if (currentId != defaultCurrentId) {
            val current = JsonUtils.getOrCreateMap(map, "current")
            JsonUtils.putString(current, "id", currentId)
            JsonUtils.putBoolean(current, "seen", currentSeen, false)
        }
        if (nextId != null) {
            val next = JsonUtils.getOrCreateMap(map, "next")
            JsonUtils.putString(next, "id", nextId)
        }
        JsonUtils.putLong(map, "counter", counter)
        JsonUtils.putString(map, "switchLocalTime", TimeUtils.formatTime(switchLocalTime))
        JsonUtils.putLong(map, "todayLandscapeDownloadCount", todayLandscapeDownloadCount)
        writeHistory(map)
    }
}
