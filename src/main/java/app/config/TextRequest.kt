/*
 * Download request whose text result starts null until it is set.
 */
package app.config

abstract class TextRequest(url: String): DownloadRequest(url) {
    var text: String? = null
}
