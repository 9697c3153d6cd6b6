package yo.lib.mp.model.radar

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * A radar server access token: the token, its lifetime in seconds and the clock time it was
 * received at. [authHeaderValue] is what the tile requests send as Authorization.
 */
class AuthenticationData {
    var accessToken: String? = null
    var expiresIn: Long = 0L
    var timestamp: Long = 0L
    var authHeaderValue: String? = null

    /** True while less than [expiresIn] seconds have passed since [timestamp]. */
    fun isValid(now: Long): Boolean {
        if (accessToken == null) return false
        return (now - timestamp) / 1000L < expiresIn
    }

    companion object {
        /**
         * Reads the token service's answer {"access_token": "...", "expires_in": 3600}; null
         * when it has no token.
         */
        fun parseJson(json: JsonElement): AuthenticationData? {
            val o = json as? JsonObject ?: return null
            val token = o["access_token"]?.jsonPrimitive?.contentOrNull ?: return null
            val data = AuthenticationData()
            data.accessToken = token
            data.expiresIn = o["expires_in"]?.jsonPrimitive?.longOrNull ?: 0L
            return data
        }
    }
}
