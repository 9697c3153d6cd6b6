/*
 * Builds the app's single OkHttp client and registers it with HttpClientHolder and NetworkSetup;
 * YoModel.LoadTask calls initNetworking during startup. The log level comes from the build flags.
 * When logging is on, a wrapping interceptor logs only headers for requests to the ML and
 * comment-service hosts, and fully for everything else.
 */
package yo.lib.mp.model

import app.config.HttpClientFactory
import app.config.HttpClientHolder

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

import core.AppContext
import app.bridge.BuildFlags
import app.bridge.ErrorReporter
import log.Log2

import network.NetworkSetup

import okhttp3.logging.HttpLoggingInterceptor

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

import yo.lib.mp.model.server.YoServer

object YoModelHelper {

    private fun buildOkHttpClient(): OkHttpClient {
        // On API 21 and lower, a missing INTERNET permission is reported, but the client is still
        // built.
        if (Build.VERSION.SDK_INT <= 21 && PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(AppContext.getContext(), Manifest.permission.INTERNET)) {
            ErrorReporter.report(IllegalStateException("Internet permission missing"))
        }
        val b = HttpClientFactory.createClientBuilder(BuildFlags.isLogging)
        val commonLoggingInterceptor = HttpLoggingInterceptor {
            Log2.logTagged("OkHttp", it)
        }
        // Logging turns on full bodies, otherwise beta builds log headers, and other builds log
        // nothing.
        commonLoggingInterceptor.setLevel(
            when {
                BuildFlags.isLogging -> HttpLoggingInterceptor.Level.BODY
                BuildFlags.isBeta -> HttpLoggingInterceptor.Level.HEADERS
                else -> HttpLoggingInterceptor.Level.NONE
            }
        )
        // The common logger is not added to the builder directly; it runs only through this
        // wrapper.
        b.addInterceptor(object : Interceptor {
            private val headersInterceptor = HttpLoggingInterceptor().apply { setLevel(HttpLoggingInterceptor.Level.HEADERS) }
            // Read once when the client is built, so a later change to BuildFlags.isLogging does
            // not affect this client.
            var isEnabled = BuildFlags.isLogging

            override fun intercept(chain: Interceptor.Chain): Response {
                if (isEnabled) {
                    // rootDomain is read on every request, so a changed user or server domain
                    // applies to host matching right away.
                    val url = chain.request().url.toString()
                    // ML and comment service requests only log headers
                    return if (url.contains(YoServer.ML_URL_SCHEME + "ml." + YoModel.rootDomain + "/")
                        || url.contains(YoServer.COMMENTO_URL_SCHEME + "commento." + YoModel.rootDomain + "/api")
                    )
                        headersInterceptor.intercept(chain)
                    else
                        commonLoggingInterceptor.intercept(chain)
                } else
                    return commonLoggingInterceptor.intercept(chain)
            }
        })
        return b.build()
    }

    /**
     * Each call replaces the held client and passes the same new instance to NetworkSetup.
     */
    fun initNetworking() {
        HttpClientHolder.client = buildOkHttpClient()
        NetworkSetup.initialize(AppContext.getApplication(), HttpClientHolder.client)
    }
}
