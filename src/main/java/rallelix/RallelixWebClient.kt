/*
 * Wraps a Retrofit service for the radar host. One call exchanges a login for AuthenticationData,
 * and the other fetches a tile image with an authorization header. Both run synchronously on the
 * calling thread through execute. An AuthProvider set through setAuthCache makes authenticate
 * return its data without any request. Tile results split three ways: bytes on success, an empty
 * array for HTTP 400, and null for any other failure.
 */
package rallelix

import api.AuthProvider
import app.bridge.ErrorReporter
import app.config.HttpClientHolder
import app.retrofit.converter.asConverterFactory
import kotlinx.serialization.json.Json
import log.Log2
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.ResponseBody
import java.nio.charset.Charset
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import rs.lib.mp.json.JsonUtils
import rs.weather.radar.rallelix.RallelixWebService
import yo.lib.mp.model.radar.AuthenticationData

internal class RallelixWebClient(baseUrl: String) {
    private val webService: RallelixWebService

    /**
     * Gives null instead of propagating if the conversion throws.
     */
    private fun decodeString(bytes: ByteArray): String? {
        return try {
            String(bytes, Charsets.UTF_8)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Always yields an empty array for a 400, and reports to the debug channel only when the body
     * mentions the date format text. The empty array lets callers tell a rejected request apart
     * from other failures, which give null.
     */
    private fun handleTileError(request: Request, response: Response<ResponseBody>): ByteArray {
        if (response.code() == 400) {
            val string = response.errorBody()?.bytes()?.let { decodeString(it) }
            val invalidDateError = "Invalid date format"
            if (string != null && string.contains(invalidDateError)) {
                Log2.info("RallelixRetrofitWebClient", "handleTileErrorResponse: url=${request.url}, $string")
                val error = IllegalArgumentException(string)
                ErrorReporter.Debug.report(error)
            }
        }
        return ByteArray(0)
    }

    /**
     * When non-null, authenticate returns this provider's data and skips the network.
     */
    private var authCache: AuthProvider? = null

    /**
     * HttpClientHolder must already hold a client, otherwise construction throws.
     */
    init {
        // Unknown keys are ignored and lenient parsing is on, so extra or loosely formatted fields
        // in a response do not fail decoding.
        val json = Json { ignoreUnknownKeys = true; isLenient = true }
        val contentType = "application/json".toMediaTypeOrNull()

        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(
                json.asConverterFactory(contentType!!)
            )
            .client(HttpClientHolder.client)
            .build()

        webService = retrofit.create(RallelixWebService::class.java)
    }

    fun authenticate(login: String, password: String): AuthenticationData? {
        authCache?.let {
            return it.getAuthenticationData()
        }
        val call: Call<ResponseBody> = checkNotNull(webService.authorize(login, password))
        val response = call.execute()
        Log2.debug("RallelixRetrofitWebClient", "authenticate: resp code=${response.code()}")
        // Retrofit gives no body for a non-success status, so a rejected login returns null here.
        val body = response.body() ?: return null

        // The body is decoded as UTF-8; text that is not JSON throws, and the tile loader catches it.
        val jsonElementBack = JsonUtils.parse(String(body.bytes(), Charset.forName("utf-8")))
            ?: return null
        return AuthenticationData.parseJson(jsonElementBack)
    }

    fun getTile(
        zoom: Int,
        x: Int,
        y: Int,
        requestTimeString: String,
        id: Int,
        authHeaderValue: String
    ): ByteArray? {
        // checkNotNull throws IllegalStateException if the service yields no call, and the tile
        // loader's catch turns that into a null tile.
        val call = checkNotNull(webService.getTile(zoom, x, y, requestTimeString, id, authHeaderValue))
        Log2.debug("YoRadar::RallelixWebClient", "getTile: ${call.request().url}")

        val response = call.execute()
        val s = "x=$x, y=$y, z=$zoom, id=$id  $requestTimeString"
        Log2.debug("YoRadar::RallelixWebClient", "getTile: resp code=${response.code()} for $s")

        val body = response.body()
        if (response.isSuccessful && body != null) {
            return body.bytes()
        } else if (response.code() == 400) {
            return handleTileError(call.request(), response)
        }
        Log2.debug("YoRadar::RallelixWebClient", "getTile: error=${response.errorBody() ?: ""}")
        return null
    }

    fun setAuthCache(value: AuthProvider?) {
        authCache = value
    }
}
