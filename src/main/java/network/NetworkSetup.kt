package network

import android.content.Context
import com.androidnetworking.AndroidNetworking
import okhttp3.OkHttpClient

/**
 * Hands the app's HTTP client to the download library, so its downloads share the client's
 * interceptors and timeouts.
 */
object NetworkSetup {
    @JvmStatic
    fun initialize(context: Context, client: OkHttpClient) {
        AndroidNetworking.initialize(context, client)
    }
}
