package platform

/**
 * The app's file provider, which shares its landscape and photo files with other apps; the same
 * authority that the start gives Services.fileProviderAuthority.
 */
object AppFileProvider {
    @JvmField
    val authority = "yo.free.fileprovider"
}
