/*
 * Reacts to finished weather loads to keep local state in line with the server. register adds
 * loadListener to WeatherManager.onWeatherTaskFinish, and nothing happens until it is called. For
 * an error-free, non-cancelled load that carries a download task, a "current" response runs three
 * steps in order: adjusting the clock correction from the server time, comparing location digests
 * and queuing location-info downloads when they differ, and updating the first-home weather
 * providers. A "forecast" response only runs the provider step. Along the way it reads and writes
 * state held in LocationInfoCollection, WeatherManager, GeneralOptions and TimeUtils.
 */
package app.host.startup

import android.content.pm.PackageManager
import core.Clock
import app.bridge.ErrorReporter
import log.Log2
import json.JsonHelper
import math.FloatRounding
import time.TimeUtils
import util.Check
import kotlin.math.floor
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import app.json.JsonUtil
import rs.lib.mp.task.TaskEvent
import yo.host.work.DownloadLocationInfoWorker
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.weather.WeatherDownloadTask
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager

class WeatherLoadHandler {
    private val loadListener = EventListener { e: Event ->
        val task = (e as TaskEvent).task as WeatherLoadTask
        val request = task.request
        if (task.error != null || task.isCancelled) return@EventListener
        // Loads without a download task are ignored, as are failed or cancelled ones; a requestId
        // other than "current" or "forecast" also leads to nothing.
        val downloadTask = task.downloadTask ?: return@EventListener
        if ("current" == request.requestId) {
            handleCurrentWeather(downloadTask)
        }
        if ("forecast" == request.requestId) {
            handleForecastWeather(downloadTask)
        }
    }

    /**
     * Queues a location-info download for cityId when the server sent a non-empty digest that
     * differs from the stored serverInfo.digest. A null or empty digest is treated as no
     * information.
     */
    private fun checkLocationDigest(cityId: String, digest: String?) {
        if (digest == null || "" == digest) return
        val serverInfo = LocationInfoCollection.get(cityId).serverInfo
        val note = serverInfo.digest
        if (Check.equal(note, digest)) {
            return
        }
        Log2.log("Location digest mismatch digest=$digest, serverInfo.digest=$note")
        DownloadLocationInfoWorker.Companion.enqueueDownload(cityId, "newDigestReceivedWithWeather")
    }

    /**
     * The response body must be a JSON object, or checkNotNull throws. The requested location's
     * own digest is checked whenever its info is known. For a district, the parent city's digest
     * from location/cityDigest is checked too; if that digest is missing, the gap is reported with
     * the app version name and a city-info download is queued.
     */
    private fun verifyDigests(task: WeatherDownloadTask) {
        val body = task.json?.let { JsonHelper.asObject(it) }
        checkNotNull(body)
        val request = task.request
        val resolvedId = request.locationId
        val locationInfo = LocationInfoCollection.getOrNull(resolvedId)
        // Without stored info there is nothing to compare against, so the gap is reported, the
        // info is fetched and the digest checks are skipped.
        if (locationInfo == null) {
            ErrorReporter.Debug.putExtra("id", request.locationId)
            ErrorReporter.Debug.putExtra("resolvedId", resolvedId)
            ErrorReporter.Debug.report(IllegalStateException("Host.handleCurrentWeatherLoaded() city digest missing, downloading city info"))
            DownloadLocationInfoWorker.Companion.enqueueDownload(resolvedId, "checkDigestChange")
            return
        }
        val serverInfo = locationInfo.serverInfo
        val pairDigest = JsonUtil.getString(JsonUtil.findByPath(body, "location/digest"), "value")
        checkLocationDigest(resolvedId, pairDigest)
        if (serverInfo.isDistrict) {
            // A district without cityId throws IllegalStateException with "cityId missing".
            val cityId = checkNotNull(serverInfo.cityId) { "cityId missing" }
            val cityDigest = JsonUtil.getString(JsonUtil.findByPath(body, "location/cityDigest"), "value")
            if (cityDigest != null) {
                checkLocationDigest(cityId, cityDigest)
            } else {
                val version = try {
                    AppContext.getInstance().context.packageManager.getPackageInfo(AppContext.getInstance().context.packageName, 0).versionName
                } catch (e: PackageManager.NameNotFoundException) {
                    Log2.error(e)
                    "?"
                }
                ErrorReporter.Debug.putExtra("cityId", cityId)
                ErrorReporter.Debug.putExtra("resolvedId", resolvedId)
                ErrorReporter.Debug.putExtra("version", version)
                ErrorReporter.Debug.report(IllegalStateException("Host.handleCurrentWeatherLoaded() city digest missing, downloading city info"))
                DownloadLocationInfoWorker.Companion.enqueueDownload(cityId, "checkDigestChange")
            }
        }
    }

    private fun handleCurrentWeather(task: WeatherDownloadTask) {
        // Time is synchronized first, before the digest checks and the provider update, and all
        // three use the same download task.
        syncServerTime(task)
        verifyDigests(task)
        applyFirstHomeProvider("current", task)
    }

    private fun handleForecastWeather(task: WeatherDownloadTask) {
        applyFirstHomeProvider("forecast", task)
    }

    /**
     * Acts only when a fixed home is set, the response is for the resolved home id, and that id
     * matches the id recorded in the first-home providers, which are created when first needed.
     * One specific home id is reported as unexpected and skipped.
     */
    private fun applyFirstHomeProvider(requestId: String, task: WeatherDownloadTask) {
        val manager = AppContext.getInstance().model.locationManager
        if (manager.fixedHomeId == null) return
        val homeId = manager.resolveHomeId()
        if ("2640729" == homeId) {
            ErrorReporter.Debug.report(IllegalStateException("Oxford unexpected"))
            return
        }
        if (!Check.equal(task.request.locationId, homeId)) return
        var firstHomeWeatherProviders = WeatherManager.firstHomeWeatherProviders
        if (firstHomeWeatherProviders == null) {
            firstHomeWeatherProviders = WeatherManager.createFirstHomeWeatherProviders(homeId)
        }
        if (firstHomeWeatherProviders == null) return
        val firstHomeId = firstHomeWeatherProviders.firstHomeId
        if (homeId != firstHomeId) {
            Log2.log("firstHomeId mismatch, skipped, homeId=$homeId, firstHomeId=$firstHomeId")
            return
        }
        // Stores the server's provider choice for this request kind, except that a choice equal to
        // WeatherManager's default for that kind is stored as null; WeatherManager.apply() then
        // applies the change.
        var serverProviderId = LocationInfoCollection.get(homeId).serverInfo.getProviderId(requestId)
        val defaultServerProviderId = WeatherManager.getDefaultProviderId(requestId)
        if (defaultServerProviderId == serverProviderId) {
            Log2.log("serverProviderId is the default one, serverProviderId reset to null")
            serverProviderId = null
        }
        firstHomeWeatherProviders.setProvider(requestId, serverProviderId)
        WeatherManager.apply()
    }

    /**
     * Only successful downloads are used. Both clocks are floored to whole minutes and the
     * difference is rounded to a multiple of 30 minutes; for example, a server clock 90 minutes
     * behind gives -90 / 30 = -3.0 and a correction of -90. An unparsable serverTime is reported
     * together with the body and changes nothing.
     */
    private fun syncServerTime(task: WeatherDownloadTask) {
        if (!task.isSuccess) return
        val body = task.json?.let { JsonHelper.asObject(it) }
        checkNotNull(body)
        val localGmt = System.currentTimeMillis()
        val serverGmt = TimeUtils.parseTime(JsonUtil.getString(body, "serverTime"))
        if (TimeUtils.isNaN(serverGmt)) {
            ErrorReporter.Debug.putExtra("json", JsonUtil.stringify(body))
            ErrorReporter.Debug.report(IllegalStateException("serverTime is NaN"))
            return
        }
        val weatherModelMin = floor(
            serverGmt.toDouble() / 60000.0
        ).toLong()
        val localGmtMin = floor(
            localGmt.toDouble() / 60000.0
        ).toLong()
        val gmtDeltaMin = (weatherModelMin - localGmtMin).toInt()
        val gmtCorrectionMin = FloatRounding.round(gmtDeltaMin / 30.0f) * 30
        val androidGmt = TimeUtils.getGmtCorrection()
        // If the rounded correction already matches TimeUtils, nothing is logged or saved.
        if (androidGmt == gmtCorrectionMin) {
            return
        }
        Log2.info(
            """
            Significant GMT difference between this computer and YoWindow server.
            delta: $gmtCorrectionMin min, gmt correction: $gmtCorrectionMin min
            serverGmt=$serverGmt
            localGmt=$localGmt
            """.trimIndent()
        )
        // The correction goes to TimeUtils and is copied into GeneralOptions.gmtCorrectionMinutes
        // before YoModel.options.apply() is called.
        TimeUtils.setGmtCorrection(gmtCorrectionMin)
        GeneralOptions.gmtCorrectionMinutes = gmtCorrectionMin
        YoModel.options.apply()
    }

    /**
     * Must be called for the handler to receive any weather results.
     */
    fun register() {
        WeatherManager.onWeatherTaskFinish.add(loadListener)
    }
}
