/*
 * Creates the two import tasks: one for a whole document tree and one for a single URI.
 */
package valrira

import rs.lib.mp.task.ValueTask

object ValriRaFactory {
    fun createDirImportTask(uri: String): ValueTask {
        return LandscapeDirImportTask(uri)
    }

    fun createUriImportTask(uri: String): ValueTask {
        return ValriRaTask(uri)
    }
}
