package yo.lib.mp.model

import app.landscape2.LandscapeStorage

/**
 * Where the app keeps its files on the shared storage.
 */
object Disk {
    /**
     * The app's folder under the storage root: the free edition and the paid edition each have
     * their own (LandscapeMigrationHelper moves landscapes from the other edition's folder).
     */
    @JvmStatic
    fun getStoragePath(): String {
        val free = LandscapeStorage.DirType.YOWINDOW.label
        return if (YoModel.isFree) free else free + "Weather"
    }
}
