package yo.ugc.api

import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * The user weather report service: a report's fields, already turned into text, are posted as a
 * form; only the answer's status is read.
 */
interface WebService {
    @FormUrlEncoded
    @POST("weather")
    fun weather(@FieldMap fields: Map<String, @JvmSuppressWildcards Any?>): Call<Unit>
}
