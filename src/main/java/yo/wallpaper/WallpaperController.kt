package yo.wallpaper

/**
 * Turns the live wallpaper on or off for the whole app.
 */
object WallpaperController {
    @JvmField
    var enabled: Boolean = false
}
