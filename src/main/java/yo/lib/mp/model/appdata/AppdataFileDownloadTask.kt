package yo.lib.mp.model.appdata

import rs.lib.mp.file.Directories
import rs.lib.mp.file.FileDownloadTask
import rs.lib.mp.file.FileEntry
import yo.lib.mp.model.YoModel

/**
 * Brings the appdata file at serverPath ("water/foam_0.jpg") from the server into the app's
 * appdata folder (kept there under the same relative folder), and marks it in use for usageMs.
 */
class AppdataFileDownloadTask(serverPath: String, usageMs: Long) : FileDownloadTask(
    AppdataServer.ROOT_URL + "/" + AppdataServer.buildRelativePathForLandscapeResource(serverPath),
    FileEntry(Directories.dir + "/appdata/" + AppdataServer.buildRelativePathForLandscapeResource(serverPath).substringBeforeLast('/', ""))
) {
    init {
        YoModel.appdataRepo.markFileUsage(serverPath, usageMs)
    }
}
