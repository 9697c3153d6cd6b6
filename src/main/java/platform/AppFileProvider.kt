package platform

/** The app's file provider, which shares its landscape and photo files with other apps. */
object AppFileProvider {
    @JvmField
    val authority = "yo.app.fileprovider"
}
