/*
 * Shared OkHttp client; reading it before assignment throws UninitializedPropertyAccessException.
 */
package app.config

import okhttp3.OkHttpClient

object HttpClientHolder {
    @JvmStatic
    lateinit var client: OkHttpClient
}
