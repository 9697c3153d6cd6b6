package cover

import items.LandscapeItem
import yo.lib.mp.model.landscape.LandscapeServer

/** Where a landscape's cover picture is downloaded from. */
class Lang {
    companion object {
        /** A native landscape's cover from the landscape server; a photo landscape's is its photo. */
        @JvmStatic
        fun getCoverUrl(item: LandscapeItem): String =
            if (item.isNative) LandscapeServer.createNativeLandscapeCoverDownloadUri(item.nativeId)
            else LandscapeServer.resolvePhotoFileUrl(item.shortId, "photo.jpg")
    }
}
