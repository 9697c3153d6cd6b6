/*
 * Base task for downloading a URL to destinationPath, whose resultFile starts null.
 */
package app.config

import rs.lib.mp.file.FileEntry
import rs.lib.mp.task.Task2

abstract class DownloadTask2(val url: String, val destinationPath: String): Task2() {
    var resultFile: FileEntry? = null
    var manual = false
}
