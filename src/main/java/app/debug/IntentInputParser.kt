/*
 * Reads a launch Intent into public fields for the activity: location id, landscape file uri,
 * date, time, live flag and whether the launch is plain. Call parseIntent first, before reading
 * the fields. The location id comes first from the locationId extra. If that is missing, it comes
 * from a geoname_id in JSON data, and failing that from an http weather URL. Data that is not JSON
 * may instead name a file or content uri, which becomes landscapeId. Notification categories are
 * tracked in analytics and can fold the home location into "#home".
 */
package app.debug

import android.content.Context
import android.content.Intent
import android.net.Uri
import yo.lib.mp.model.YoModel
import app.bridge.Analytics
import system.AppHolder
import core.Logger
import time.TimeUtils
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.file.FileIo
import thumbnail.ThumbnailKey
import thumbnail.ThumbnailKeys
import yo.activity.YoActivityInputException
import yo.lib.mp.model.location.LocationId
import org.json.JSONException
import org.json.JSONObject
import java.util.regex.Pattern

class IntentInputParser {
    private val context: Context = AppHolder.get().context
    var locationId: String? = null
    private var fileUri: Uri? = null

    /** The landscape the intent opens: the uri of its file, or null. */
    @JvmField
    var landscapeId: String? = null
    var date: Long = 0
    var time: Long = 0

    var live = false
    var isPlainLaunch = false

    @Throws(YoActivityInputException::class)
    fun parseIntent(intent: Intent) {
        val action = intent.getAction()
        val data = intent.getDataString()
        var json: JSONObject? = null
        locationId = intent.getStringExtra("locationId")
        if (locationId != null) {
            // An extra id must contain either "#" or "gn:", otherwise parsing fails with
            // IllegalStateException.
            if (!(locationId as String).contains("#") && !locationId!!.contains("gn:")) {
                throw IllegalStateException("gn missing, id=$locationId")
            }
        }
        if (action == Intent.ACTION_VIEW && data != null && data != "error") {
            if (locationId == null) {
                try {
                    // Success marks the data as JSON, which skips the file handling below. A parse
                    // failure resets json to null, so the data is then tried as a URL or file.
                    json = JSONObject(data)
                    locationId = JsonUtils.getString(JsonUtils.parse(data), "geoname_id")
                    if (locationId != null && !locationId!!.contains("gn:")) {
                        // Ids without the gn: prefix are normalized, and the result can be null.
                        locationId = LocationId.normalizeIdOrNull(locationId!!)
                    }
                } catch (jsone: JSONException) {
                    json = null
                }
                // Only http (not https) data is tried, and it must match pattern. The location_id
                // query parameter, if present, must carry "gn:".
                if (locationId == null && data.indexOf("http://") != -1) {
                    val uri = Uri.parse(data)
                    if (pattern.matcher(data).matches()) {
                        locationId = uri.getQueryParameter("location_id")
                        locationId?.let {
                            if (!locationId!!.contains("gn:")) {
                                throw IllegalStateException("gn missing, id=$locationId")
                            }
                        }
                    }
                }
            }
            // Web addresses are discarded, as are strings that FileIo.isFilePath accepts. Only the
            // rest is opened as a uri.
            if (json == null) {
                var fileName: String? = data
                if (fileName.startsWith("http://") || fileName.startsWith("https://")) {
                    fileName = null
                }
                if (fileName != null && FileIo.isFilePath(fileName)) {
                    fileName = null
                }
                if (fileName != null) {
                    Logger.logFormatted("YoActivityInput", "parse: view %s", fileName)
                    val uri = checkNotNull(intent.getData())
                    val scheme = uri.scheme
                    if (scheme != null && scheme.contains("file")) {
                        fileUri = uri
                    }
                    // A content uri is accepted when its last path segment ends in .yla. Otherwise
                    // it needs a thumbnail key parsed from the full uri. With no key, parsing
                    // throws YoActivityInputException. With a key, the uri is accepted only when
                    // the key is cached or original.
                    if (scheme != null && scheme.contains("content")) {
                        fileName = uri.toString()
                        val key: ThumbnailKey? = ThumbnailKeys.parse(fileName)
                        fileName = uri.lastPathSegment
                        if (fileName != null && fileName.endsWith(".yla")) {
                            fileUri = uri
                        } else {
                            if (key == null) {
                                fileUri = null
                                throw YoActivityInputException("Can not open uri")
                            }
                            if (key.isCached() || key.isOriginal()) {
                                fileUri = uri
                            }
                        }
                    }
                }
            }
        }
        if (intent.hasCategory("rain_notification") || intent.hasCategory("temperature_leap_notification")) {
            if (intent.hasCategory("rain_notification")) {
                Analytics.track("morning_rain_notification_app_opened", null)
            }
            if (intent.hasCategory("temperature_leap_notification")) {
                Analytics.track("temperature_leap_notification_app_opened", null)
            }
            // A notification for the home location is rewritten to "#home", which keeps
            // isPlainLaunch possible.
            if (locationId != null) {
                val homeId: String = YoModel.locationManager.resolveHomeId()
                if (locationId == homeId) {
                    locationId = "#home"
                }
            }
        }
        date = TimeUtils.parseDate(intent.getStringExtra("date"))
        time = TimeUtils.parseTime(intent.getStringExtra("time"))
        live = intent.getBooleanExtra("live", false)
        // A plain launch needs all of these: a null or MAIN action, no location or "#home", a date
        // and time that TimeUtils.isValid accepts, no file uri, and no origin extra.
        isPlainLaunch = (action == null || Intent.ACTION_MAIN == action) && (locationId == null || "#home" == locationId) && TimeUtils.isValid(
            time
        ) && TimeUtils.isValid(
            date
        ) && fileUri == null && intent.getStringExtra("origin")==null
        // Null whenever no file or content uri was accepted.
        landscapeId = fileUri?.toString()
    }

    companion object {
        /**
         * Matches http URLs whose path starts with /weather on any host, ignoring case.
         */
        private val pattern = Pattern.compile("http://([^/]+)/weather(.*)", Pattern.CASE_INSENSITIVE)
    }
}
