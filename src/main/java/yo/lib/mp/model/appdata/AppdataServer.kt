package yo.lib.mp.model.appdata

import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * Where the app's downloadable data lives on the landscape server: the season art of the native
 * landscapes, one folder per landscape ("<landscape>/<season>_<version>.zip"). Downloaded files
 * are kept under "appdata/landscape/<landscape>" and named by their path relative to it.
 */
object AppdataServer {
    /** The folder of all appdata files; shared art such as the water maps sits right in it. */
    @JvmStatic
    val ROOT_URL: String
        get() = LandscapeServer.serverUrl + "/appdata"

    @JvmStatic
    val LANDSCAPE_ROOT_URL: String
        get() = LandscapeServer.serverUrl + "/appdata/landscape"

    /**
     * The path of a landscape file relative to the appdata landscape folder, "<landscape>/<file>",
     * without leading or doubled slashes.
     */
    @JvmStatic
    fun buildRelativePathForLandscapeResource(path: String): String =
        path.split('/').filter { it.isNotEmpty() }.joinToString("/")

    /**
     * The folder of a native landscape: its short id, e.g. "village" for "com.yowindow.village".
     */
    @JvmStatic
    fun resolveNativeLandscapePath(landscapeId: String): String = NativeLandscapeIds.findShortId(landscapeId)
}
