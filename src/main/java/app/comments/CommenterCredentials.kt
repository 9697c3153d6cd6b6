/*
 * Holds a commenter's hex and token and writes them as a JSON object. The LinkedHashMap keeps
 * commenterHex ahead of commenterToken, and both values default to empty strings.
 */
package app.comments

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.json.JsonUtil
import java.util.LinkedHashMap

class CommenterCredentials {
    var commenterToken: String = ""
    var commenterHex: String = ""

    fun toJsonObject(): JsonObject {
        val json = LinkedHashMap<String, JsonElement>()
        JsonUtil.setString(json, "commenterHex", commenterHex)
        JsonUtil.setString(json, "commenterToken", commenterToken)
        return JsonObject(json)
    }
}
