package app.ugc

import app.config.HttpClientHolder
import B0.c_2
import core.Logger
import startup.Initializer
import core.Clock
import log.Log2
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import s1.d_2
import s1.m_2
import w1.B_2
import yo.lib.mp.model.YoModel
import yo.ugc.api.WebService

/**
 * Retrofit client for the UGC web service with an explicit JSON configuration.
 */
class UgcWebClient {

    private val webService: WebService

    private object JsonConfigurator : (d_2) -> Unit {
        override fun invoke(it: d_2) {
            it.e(true)
            it.g(true)
        }
    }

    init {
        // The base URL is built from the model's root domain when the client is created, so a
        // later domain change does not reach this client.
        val rootUrl = "https://ugc." + YoModel.getRootDomain()
        val retrofit = Retrofit.Builder()
            .baseUrl(rootUrl)
            .addConverterFactory(c_2.a(m_2.b(null, JsonConfigurator, 1, null), B_2.c("application/json")!!))
            .client(HttpClientHolder.client)
            .build()
        webService = retrofit.create(WebService::class.java)
    }

    interface Cancellable {
        fun cancel()
    }

    fun postWeather(fields: Map<String, Any?>): Cancellable {
        Logger.i("UgcWebClient", "postWeather: fields=${fields.size}")
        // Initialization is ensured before each request is queued.
        Initializer.ensureInitialized()
        val call = webService.weather(fields)
        val cancellable = CallCancellable(call)
        // Retrofit runs this callback off the caller's thread, so the result is posted to the main
        // thread.
        call.enqueue(object : Callback<Any?> {
            override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                Logger.i("UgcWebClient", "postWeather: response code=${response.code()}")
                Clock.mainThread().post {
                    // The listener is read when the posted task runs, so a listener set or cleared
                    // after the call still decides who is told.
                    onResult?.invoke(response.isSuccessful)
                }
            }

            override fun onFailure(call: Call<Any?>, t: Throwable) {
                t.printStackTrace()
                Log2.error(t)
                Clock.mainThread().post {
                    // A network failure and a canceled call both report false.
                    onResult?.invoke(false)
                }
            }
        })
        return cancellable
    }

    private var onResult: ((Boolean) -> Unit)? = null

    fun getOnResult(): ((Boolean) -> Unit)? = onResult
    fun setOnResult(onResult: ((Boolean) -> Unit)?) {
        this.onResult = onResult
    }

    class CallCancellable internal constructor(private val call: Call<*>) : Cancellable {
        override fun cancel() {
            call.cancel()
        }
    }
}
