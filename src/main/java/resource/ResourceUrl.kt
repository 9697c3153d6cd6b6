package resource

/**
 * A resource named by a url; "assets://dir/file.bin" names the file dir/file.bin in the app's
 * assets, and any other url is taken as an asset path as it is.
 */
class ResourceUrl(val url: String) : ResourceLocator {
    override val path: String
        get() = if (url.startsWith(ASSETS)) url.substring(ASSETS.length) else url

    override fun toString(): String = "ResourceUrl(url=$url)"

    companion object {
        private const val ASSETS = "assets://"
    }
}
