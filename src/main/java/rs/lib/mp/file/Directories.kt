package rs.lib.mp.file

/**
 * Folders that downloads are kept in; dir is set by AppInitializer at startup.
 */
object Directories {
    lateinit var dir: String
    var extraLoadDir: String? = null
}
