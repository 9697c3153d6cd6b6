/*
 * Loads radar tile bytes from the web client behind a bearer token. refreshAuthentication stores
 * the token here and copies it to YoModel.radar, and loadTile reads the header from that model, so
 * a tile request only sees a token once it has reached that model.
 */
package rallelix

import app.auth.ServerCredentials
import app.bridge.Analytics
import app.bridge.BuildFlags
import core.Clock
import log.Log2
import java.io.IOException
import kotlinx.serialization.SerializationException
import api.RadarSource
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.radar.AuthenticationData

internal class RallelixTileLoader(private val webClient: RallelixWebClient) {
    private var authentication: AuthenticationData? = null

    private fun isAuthenticationValid(): Boolean {
        val auth = authentication ?: return false
        // Timestamps are in milliseconds and expiresIn is in seconds: a token stamped 1,200,000 ms
        // ago with expiresIn 3600 gives dt 1200, so it is still valid.
        val dt = (Clock.now() - auth.timestamp) / 1000
        return dt < auth.expiresIn
    }

    @Throws(IOException::class)
    private fun refreshAuthentication(): Boolean {
        if (authentication != null && isAuthenticationValid()) return true
        // The expired token is dropped before the login call, so a failed login leaves no token
        // held here.
        authentication = null
        // A null login or password makes checkNotNull throw, and ensureAuthenticated turns that
        // into false.
        val data = webClient.authenticate(
            checkNotNull(ServerCredentials.login),
            checkNotNull(ServerCredentials.password)
        )

        logEvent("auth")
        Log2.verbose("YoRadar::RallelixWebClient", "authenticate: success=${data != null}")
        if (data != null) {
            data.timestamp = Clock.now()
            data.authHeaderValue = "Bearer ${data.accessToken}"
            authentication = data
            val model = YoModel.radar
            model.authenticationData = data
            return true
        }

        return false
    }

    private fun logEvent(action: String) {
        val params = mapOf("action" to action)
        Analytics.logEvent("radar_rallelix", params)
    }


    /**
     * Returns null when authentication fails, when no header is stored, or when getTile throws.
     * The tile event is logged whenever getTile returns, even when it returns null or an empty
     * array.
     */
    fun loadTile(x: Int, y: Int, z: Int, id: Int, time: Long): ByteArray? {
        val model = YoModel
        if (!model.radar.isAuthenticationDatValid()
            && !ensureAuthenticated()) return null

        val timeString = RadarSource.formatTime(time)
        val authentication = model.radar.authenticationData

        val authHeaderValue = authentication?.authHeaderValue
        authHeaderValue ?: return null

        return try {
            val bytes = webClient.getTile(z, x, y, timeString, id, authHeaderValue)
            logEvent("tile")
            bytes
        } catch (e: Exception) {
            Log2.error(e)
            null
        }
    }

    /**
     * Synchronized so refreshes run one at a time. After a successful refresh, a caller that
     * waited finds the new token valid and skips another login.
     */
    @Synchronized
    fun ensureAuthenticated(): Boolean {
        try {
            return refreshAuthentication()
        } catch (e: SerializationException) {
            if (BuildFlags.isDebug) {
                throw IllegalStateException(e)
            }

            Log2.error(e)
        } catch (t: Exception) {
            Log2.error(t)
        }

        return false
    }

    companion object
}
