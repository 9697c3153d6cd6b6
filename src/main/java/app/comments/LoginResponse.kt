/*
 * Parses a login reply into a LoginResponse. The commenter is parsed only when a "commenter"
 * element is present, and otherwise stays null. success defaults to true when the key is absent.
 */
package app.comments

import kotlinx.serialization.json.JsonObject
import app.json.JsonUtil
import blocklist.Commenter

class LoginResponse {
    var commenter: Commenter? = null;
    var success: Boolean = true;


    companion object {
        fun fromJson(json: JsonObject): LoginResponse {
            val response = LoginResponse()
            val commenterJson = JsonUtil.getElementOrNull(json, "commenter")
            if (commenterJson != null) {
                response.commenter = Commenter.fromJson(commenterJson)
            }
            response.success = JsonUtil.getBoolean(json, "success", true)
            return response
        }
    }
}
