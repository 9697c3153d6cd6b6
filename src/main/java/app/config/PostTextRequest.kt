/*
 * Download request carrying text given at construction, plus a response that starts null.
 */
package app.config

abstract class PostTextRequest(url: String, val text: String): DownloadRequest(url) {
    var response: String? = null
}
