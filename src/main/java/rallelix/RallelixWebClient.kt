package rallelix

import B0.c_2
import app.bridge.ErrorReporter
import app.config.HttpClientHolder
import c1.d_2
import log.Loggers
import java.nio.charset.Charset
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import rs.lib.mp.json.JsonParser
import rs.weather.radar.rallelix.RallelixWebService
import s1.m_2
import w1.B_2
import w1.G_2
import w1.J_2
import yo.lib.mp.model.radar.AuthenticationData

internal class RallelixWebClient(baseUrl: String) {
    private val webService: RallelixWebService

    /**
     * Returns null instead of throwing, so a bad error body only skips the report.
     */
    private fun decodeString(bytes: ByteArray): String? {
        return try {
            String(bytes, d_2.b)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A debug error is reported only for a 400 whose body mentions an invalid date. This always
     * returns an empty array, so getTile hands back empty bytes for 400s, not null.
     */
    private fun handleTileError(request: G_2, response: Response<J_2>): ByteArray {
        if (response.code() == 400) {
            // Reading the error body consumes it, so it cannot be read again later.
            val string = response.errorBody()?.bytes()?.let { decodeString(it) }
            val invalidDateError = "Invalid date format"
            if (string != null && string.contains(invalidDateError)) {
                Loggers.log.info("RallelixRetrofitWebClient", "handleTileErrorResponse: url=${request.j()}, $string")
                val error = IllegalArgumentException(string)
                ErrorReporter.Debug.report(error)
            }
        }
        return ByteArray(0)
    }

    /**
     * When set, authenticate returns this without any network request.
     */
    private var authCache: CachedAuthentication? = null

    /**
     * HttpClientHolder must already hold a client, otherwise construction throws
     * IllegalStateException.
     */
    init {
        val json = m_2.b { e(true); g(true) }
        val contentType = B_2.c("application/json")

        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(
                c_2.a(
                    json,
                    contentType!!
                )
            )
            .client(checkNotNull(HttpClientHolder.getClient()))
            .build()

        webService = retrofit.create(RallelixWebService::class.java)
    }

    fun authenticate(login: String, password: String): AuthenticationData? {
        // A cache hit returns here, before any network call.
        authCache?.let {
            return it.getAuthenticationData()
        }
        val call: Call<J_2> = checkNotNull(webService.authorize(login, password))
        // execute() is synchronous: it blocks until the server replies and throws IOException on
        // network failure.
        val response = call.execute()
        Loggers.debug("RallelixRetrofitWebClient", "authenticate: resp code=${response.code()}")
        // Unsuccessful responses carry no body in Retrofit, so a non-2xx status returns null.
        val body = response.body() ?: return null

        // The body is decoded as UTF-8. Text that cannot be parsed as JSON returns null.
        val jsonElementBack = JsonParser.parse(String(body.bytes(), Charset.forName("utf-8")))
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
        val call = checkNotNull(webService.getTile(zoom, x, y, requestTimeString, id, authHeaderValue))
        Loggers.debug("YoRadar::RallelixWebClient", "getTile: ${call.request().j()}")

        val response = call.execute()
        val s = "x=$x, y=$y, z=$zoom, id=$id  $requestTimeString"
        Loggers.debug("YoRadar::RallelixWebClient", "getTile: resp code=${response.code()} for $s")

        val body = response.body()
        // A success with a body returns its bytes, a 400 returns an empty array, and every other
        // outcome returns null.
        if (response.isSuccessful && body != null) {
            return body.bytes()
        } else if (response.code() == 400) {
            return handleTileError(call.request(), response)
        }
        // This logs the errorBody object itself, not its decoded text.
        Loggers.debug("YoRadar::RallelixWebClient", "getTile: error=${response.errorBody() ?: ""}")
        return null
    }

    fun setAuthCache(value: CachedAuthentication?) {
        authCache = value
    }
}
