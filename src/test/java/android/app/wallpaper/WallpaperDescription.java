package android.app.wallpaper;

/**
 * Robolectric 4.18.1's WallpaperManager shadow names this Android 16 class in its method
 * signatures; on the Android 15 runtime the tests use, its absence stops WallpaperManager from
 * loading at all. The empty class lets the shadow load; nothing makes one.
 */
public final class WallpaperDescription {
    private WallpaperDescription() {
    }
}
