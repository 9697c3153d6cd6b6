package api

import app.auth.ServerCredentials
import core.Clock
import java.io.IOException
import kotlinx.serialization.json.Json
import log.Log2
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import yo.lib.mp.model.radar.AuthenticationData
import yo.lib.mp.model.radar.CapabilitiesData

/**
 * The radar tile server at [baseUrl]: its capabilities, its tiles and its token service.
 *
 * Requests carry "Authorization: Bearer TOKEN". The token comes from the [AuthProvider] when one
 * is set, else from the server's token service (POST authorize/token with the login and password
 * of [ServerCredentials]); it is kept until its lifetime has passed and then fetched again.
 */
class RadarServer(baseUrl: String) {
    val baseUrl: String = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
    private var authProvider: AuthProvider? = null
    private var authentication: AuthenticationData? = null
    var client: OkHttpClient = defaultClient

    fun setAuthProvider(provider: AuthProvider?) {
        authProvider = provider
        authentication = null
    }

    fun capabilitiesUrl(): String = baseUrl + "api/v1/capabilities"

    fun tokenUrl(login: String, password: String): String {
        return baseUrl + "authorize/token?user=" + encode(login) + "&password=" + encode(password)
    }

    /** time is a UTC ISO time such as 2026-12-14T21:00:00Z; id is the image data set's id. */
    fun tileUrl(zoom: Int, x: Int, y: Int, time: String, id: Int): String {
        return baseUrl + "api/v1/image/tile/$zoom/$x/$y/$time/$id"
    }

    /**
     * The token to send, refreshed once its lifetime has passed; null when none can be had.
     */
    @Synchronized
    fun authentication(): AuthenticationData? {
        val now = Clock.now()
        val current = authentication
        if (current != null && current.isValid(now)) {
            return current
        }
        authentication = null
        val provider = authProvider
        val data = if (provider != null) provider.getAuthenticationData() else requestToken()
        if (data == null) {
            return null
        }
        if (data.timestamp == 0L) {
            data.timestamp = now
        }
        data.authHeaderValue = "Bearer ${data.accessToken}"
        authentication = data
        return data
    }

    private fun requestToken(): AuthenticationData? {
        val login = ServerCredentials.login ?: ""
        val password = ServerCredentials.password ?: ""
        val request = Request.Builder().url(tokenUrl(login, password)).post(ByteArray(0).toRequestBody()).build()
        client.newCall(request).execute().use { response ->
            Log2.debug(TAG, "requestToken: code=%s", response.code)
            if (!response.isSuccessful) return null
            val text = response.body?.string() ?: return null
            return AuthenticationData.parseJson(Json.parseToJsonElement(text))
        }
    }

    /** The capabilities, or null when the server can't be reached or refuses. */
    fun loadCapabilities(): CapabilitiesData? {
        val bytes = get(capabilitiesUrl()) ?: return null
        return CapabilitiesData.parse(String(bytes, Charsets.UTF_8))
    }

    /** The tile's PNG bytes, or null when it failed to load. */
    fun loadTile(zoom: Int, x: Int, y: Int, time: String, id: Int): ByteArray? {
        return get(tileUrl(zoom, x, y, time, id))
    }

    private fun get(url: String): ByteArray? {
        return try {
            val auth = authentication() ?: return null
            val request = Request.Builder().url(url).header("Authorization", checkNotNull(auth.authHeaderValue)).build()
            client.newCall(request).execute().use { response ->
                Log2.debug(TAG, "get: %s code=%s", url, response.code)
                if (response.code == 401) {
                    // The server no longer takes the token: the next request fetches a new one.
                    synchronized(this) { authentication = null }
                }
                if (!response.isSuccessful) return null
                return response.body?.bytes()
            }
        } catch (e: IOException) {
            null
        }
    }

    private fun encode(s: String): String = java.net.URLEncoder.encode(s, "UTF-8")

    companion object {
        private const val TAG = "YoRadar::RadarServer"
        private val defaultClient by lazy { OkHttpClient() }
    }
}
