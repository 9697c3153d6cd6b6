/*
 * Base task holding a request's URL, headers, optional body, manual flag and any error.
 */
package app.config

import rs.lib.mp.task.Task2

abstract class DownloadRequest(val url: String):Task2() {
    var error: Exception? = null
    var manual: Boolean = false
    var headers: Map<String, String> = emptyMap()
    var body: String? = null

}
