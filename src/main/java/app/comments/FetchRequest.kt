package app.comments

import app.json.JsonUtil
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

/**
 * Asks the comments server for a commenter's list (the banned accounts) with the commenter's token.
 */
class FetchRequest(private val token: String) {
    /** The JSON body of the request. */
    fun payload(): String {
        val json = LinkedHashMap<String, JsonElement>()
        JsonUtil.setString(json, "commenterToken", token)
        return JsonUtils.stringify(JsonObject(json))
    }
}
