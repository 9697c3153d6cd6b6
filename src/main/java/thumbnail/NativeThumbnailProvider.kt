package thumbnail

import yo.lib.mp.model.landscape.LandscapeServer

/**
 * Thumbnails of the native (built-in) landscapes: the landscape server keeps one next to each
 * native landscape's cover.
 */
class NativeThumbnailProvider {
    fun getThumbnailUrl(landscapeId: String): String =
        LandscapeServer.addBaseParams(LandscapeServer.serverUrl + "/files/native/" + landscapeId + "/thumbnail.jpg")

    companion object {
        @JvmStatic
        val instance = NativeThumbnailProvider()
    }
}
