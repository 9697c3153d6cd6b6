package yo.comments.google.api

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import yo.comments.google.api.model.TokenResponse

/**
 * The OAuth token endpoint: the form body (code, client id and secret, grant type) is sent as it
 * is given, with the headers given, and the JSON answer is read into a TokenResponse.
 */
interface WebService {
    @POST("token")
    fun token(@HeaderMap headers: Map<String, String>, @Body content: String): Call<TokenResponse>
}
