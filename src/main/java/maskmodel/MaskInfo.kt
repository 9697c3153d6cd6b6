package maskmodel

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonUtils

/**
 * A status report of the sky-mask server: the job ([taskParams]), its [status] ("pending", "done",
 * "failed"), a [detail] for failures, the time to wait before asking again and the mask's [url].
 */
class MaskInfo(
    @JvmField val waitMillis: Long,
    @JvmField val taskParams: DetectionRequest,
    @JvmField val status: String?,
    @JvmField val detail: String?
) {
    @JvmField
    var url: String? = null

    override fun toString(): String = "MaskInfo(status=$status, wait=$waitMillis, $taskParams)"

    companion object {
        /** Null when [json] lacks the job's id or key. */
        @JvmStatic
        fun parse(json: JsonElement?): MaskInfo? {
            val id = JsonUtils.getString(json, "id") ?: return null
            val key = JsonUtils.getString(json, "key") ?: return null
            val wait = JsonUtils.getLong(json, "wait_ms", 0L)
            val info = MaskInfo(wait, DetectionRequest(id, key), JsonUtils.getString(json, "status"), JsonUtils.getString(json, "detail"))
            info.url = JsonUtils.getString(json, "url")
            return info
        }
    }
}
