package yo.lib.mp.model.landscape

import rs.lib.mp.file.Directories
import rs.lib.mp.file.FileDownloadTask
import rs.lib.mp.file.FileEntry
import yo.lib.mp.model.YoModel
import java.net.URLEncoder

/**
 * The landscape server, "landscape." under the root domain: photo landscapes by short id (their
 * landscape id is "http://landscape.<root domain>/l/<short id>"), their files, the covers of the
 * native landscapes and the showcase. Downloaded files are kept in a cache folder per landscape.
 */
object LandscapeServer {
    private const val ID_PATH = "/l/"

    /**
     * Sent with each request, in order; a key with a null value is sent without one.
     */
    private var defaultParams: Map<String, String?> = emptyMap()

    @JvmStatic
    val serverUrl: String
        get() = "http://landscape." + YoModel.rootDomain

    /** Picks the next random landscape for the user, given the current one. */
    @JvmStatic
    val RANDOMISE_LANDSCAPE_SCRIPT_URL: String
        get() = "$serverUrl/api/random_landscape"

    @JvmStatic
    val showcaseUrl: String
        get() = addBaseParams("$serverUrl/api/showcase")

    @JvmStatic
    fun setDefaultParams(params: Map<String, String?>) {
        defaultParams = params
    }

    /**
     * The url with the default params appended to its query.
     */
    @JvmStatic
    fun addBaseParams(url: String): String {
        val b = StringBuilder(url)
        var separator = if (url.contains('?')) '&' else '?'
        for ((key, value) in defaultParams) {
            b.append(separator).append(encode(key))
            if (value != null) b.append('=').append(encode(value))
            separator = '&'
        }
        return b.toString()
    }

    /**
     * The short id of a photo landscape id; a short id is returned as it is.
     */
    @JvmStatic
    fun parseShortId(landscapeId: String): String {
        val i = landscapeId.lastIndexOf(ID_PATH)
        return if (i == -1) landscapeId else landscapeId.substring(i + ID_PATH.length)
    }

    @JvmStatic
    fun getShortId(landscapeId: String): String = parseShortId(landscapeId)

    @JvmStatic
    fun resolvePhotoLandscapeId(shortId: String): String = "http://landscape." + YoModel.rootDomain + ID_PATH + shortId

    @JvmStatic
    fun resolvePhotoFileUrl(shortId: String, fileName: String): String =
        addBaseParams("$serverUrl/files$ID_PATH$shortId/$fileName")

    @JvmStatic
    fun resolvePhotoThumbnailUrl(shortId: String): String = resolvePhotoFileUrl(shortId, "thumbnail.jpg")

    @JvmStatic
    fun createFileDownloadUri(landscapeId: String, fileName: String): String =
        resolvePhotoFileUrl(parseShortId(landscapeId), fileName)

    @JvmStatic
    fun createNativeLandscapeCoverDownloadUri(nativeId: String): String =
        addBaseParams("$serverUrl/files/native/$nativeId/cover.jpg")

    /**
     * Downloads a file of the photo landscape into its cache folder.
     */
    @JvmStatic
    fun createFileDownloadTask(landscapeId: String, fileName: String): FileDownloadTask {
        val shortId = parseShortId(landscapeId)
        return FileDownloadTask(resolvePhotoFileUrl(shortId, fileName), FileEntry(resolveCachePath(shortId)))
    }

    @JvmStatic
    fun getCachePath(): String = Directories.dir + "/landscapes"

    @JvmStatic
    fun resolveCachePath(shortId: String): String = getCachePath() + "/" + shortId

    @JvmStatic
    fun getLandscapeDirForRemoteLandscape(landscapeId: String): FileEntry = FileEntry(resolveCachePath(parseShortId(landscapeId)))

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
}
