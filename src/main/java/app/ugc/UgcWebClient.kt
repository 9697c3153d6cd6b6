/*
 * Builds a Retrofit service for the UGC host once, at construction, and uses it to post weather
 * field maps asynchronously. postWeather enqueues the request and hands back a Cancellable that
 * wraps the same call. The outcome reaches the caller only through the shared onResult property,
 * which is read on the main thread when the result is delivered, not when the request starts.
 */
package app.ugc

import app.config.HttpClientHolder
import app.retrofit.converter.asConverterFactory
import core.Logger
import setup.Initializer
import core.Clock
import log.Log2
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import yo.lib.mp.model.YoModel
import yo.ugc.api.WebService

/**
 * Retrofit client for the UGC web service with an explicit JSON configuration.
 */
class UgcWebClient {

    private val webService: WebService

    /**
     * Lenient parsing and ignoring unknown keys let response JSON with extra or loosely formatted
     * fields decode without throwing.
     */
    private object JsonConfigurator : (JsonBuilder) -> Unit {
        override fun invoke(it: JsonBuilder) {
            it.isLenient = true
            it.ignoreUnknownKeys = true
        }
    }

    init {
        val rootUrl = "https://ugc." + YoModel.rootDomain
        val retrofit = Retrofit.Builder()
            .baseUrl(rootUrl)
            .addConverterFactory(Json(builderAction = JsonConfigurator).asConverterFactory("application/json".toMediaTypeOrNull()!!))
            .client(HttpClientHolder.client)
            .build()
        webService = retrofit.create(WebService::class.java)
    }

    interface Cancellable {
        fun cancel()
    }

    fun postWeather(fields: Map<String, Any?>): Cancellable {
        Logger.i("UgcWebClient", "postWeather: fields=${fields.size}")
        // Runs before the call is built, so initialization finishes before any request is created.
        Initializer.ensureInitialized()
        val call = webService.weather(fields)
        val cancellable = CallCancellable(call)
        call.enqueue(object : Callback<Unit> {
            override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
                Logger.i("UgcWebClient", "postWeather: response code=${response.code()}")
                // Posting moves the callback off OkHttp's callback thread, so onResult always runs
                // on the main thread.
                Clock.mainThread().post {
                    // isSuccessful is true only for codes 200–299, so 204 gives true and 400 gives
                    // false.
                    onResult?.invoke(response.isSuccessful)
                }
            }

            override fun onFailure(call: Call<Unit>, t: Throwable) {
                t.printStackTrace()
                Log2.error(t)
                Clock.mainThread().post {
                    onResult?.invoke(false)
                }
            }
        })
        return cancellable
    }

    /**
     * One field serves every call, so each result goes to whichever callback is set when it is
     * delivered; while it is null, results are dropped.
     */
    var onResult: ((Boolean) -> Unit)? = null

    class CallCancellable internal constructor(private val call: Call<*>) : Cancellable {
        override fun cancel() {
            // Cancelling an enqueued Retrofit call normally ends in onFailure, so onResult then
            // receives false.
            call.cancel()
        }
    }
}
