/*
 * Builds a new concrete task on each call and returns it as its abstract base type, so callers
 * depend only on those bases.
 */
package app.config

object DownloadTaskFactory {
    fun createFileTask(url: String, destinationPath: String):DownloadTask2 {
        return DownloadTask(url, destinationPath)
    }

    fun createTextTask(url: String):TextRequest {
        return GetTextTask(url)
    }

    fun createPostTask(url: String, text: String):PostTextRequest {
        return PostTextTask(url, text)
    }
}
