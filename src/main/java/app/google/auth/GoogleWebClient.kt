/*
 * Exchanges an OAuth authorization code for a token by posting a form body to the Google OAuth2
 * host. It does this through a Retrofit WebService built once in the constructor on the shared
 * HTTP client. requestToken runs the call synchronously and returns the decoded TokenResponse, or
 * null after logging any error body.
 */
package app.google.auth

import app.config.HttpClientHolder
import app.retrofit.converter.asConverterFactory
import core.Logger
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import yo.comments.google.api.WebService
import yo.comments.google.api.model.TokenResponse

internal class GoogleWebClient {

    private val webService: WebService

    init {
        // Lenient parsing with unknown keys ignored, so extra fields in the token response do not
        // make decoding fail.
        val jsonFormat = Json {
            isLenient = true
            ignoreUnknownKeys = true
        }
        val contentType = "application/json".toMediaTypeOrNull()

        val retrofitBuilder = Retrofit.Builder()
            .client(HttpClientHolder.client) // http client
            .baseUrl("https://oauth2.googleapis.com/")
        // Retrofit tries converter factories in the order they were added, so the scalars factory
        // is consulted before the JSON one.
        retrofitBuilder.addConverterFactory(ScalarsConverterFactory.create())
        retrofitBuilder.addConverterFactory(jsonFormat.asConverterFactory(contentType!!))
        val retrofit = retrofitBuilder.build()
        val webService = retrofit.create(WebService::class.java)
        this.webService = webService
    }

    /**
     * Blocks the calling thread until the response arrives, and a network failure surfaces as the
     * exception thrown by execute().
     */
    fun requestToken(clientId: String, clientSecret: String, code: String): TokenResponse? {
        // The form body is built by hand with the values appended as given, in the order code,
        // client_id, an empty redirect_url, grant_type, client_secret.
        val content = buildString {
            append("code=${code}")
            append("&")
            append("client_id=${clientId}")
            append("&redirect_url=")
            append("&grant_type=authorization_code")
            append("&")
            append("client_secret=${clientSecret}")
        }
        val headers = mapOf(
            "Content-Type" to "application/x-www-form-urlencoded",
            "Accept" to "application/json"
        )
        val call = webService.token(headers, content)
        val response = call.execute()
        Logger.i("GoogleWebClient", "token: reponse code=${response.code()}")
        // A non-2xx response falls through to null, and body() itself may also be null on success.
        if (response.isSuccessful) {
            return response.body()
        }

        val errorBody = response.errorBody()
        if (errorBody != null) {
            Logger.i("GoogleWebClient", "token: error ${errorBody.string()}")
        }
        return null
    }
}
