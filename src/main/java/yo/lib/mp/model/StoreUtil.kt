package yo.lib.mp.model

/** Links to the app in its store. */
object StoreUtil {
    /** The short link to download the free app, on the app's own server domain. */
    @JvmStatic
    fun getShortDownloadFreeUrl(): String = "https://" + YoModel.rootDomain + "/download"
}
