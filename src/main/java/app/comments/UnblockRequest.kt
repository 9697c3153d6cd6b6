package app.comments

import app.json.JsonUtil
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

/**
 * Lifts the ban on one commenter (userId, the commenter hex), sent with the moderator's token.
 */
class UnblockRequest(private val token: String, private val userId: String) {
    /** The JSON body of the request. */
    fun payload(): String {
        val json = LinkedHashMap<String, JsonElement>()
        JsonUtil.setString(json, "commenterToken", token)
        JsonUtil.setString(json, "commenterHex", userId)
        return JsonUtils.stringify(JsonObject(json))
    }
}
