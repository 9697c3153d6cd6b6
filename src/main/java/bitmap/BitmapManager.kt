package bitmap

import android.graphics.Bitmap

/**
 * Keeps the bitmaps the app holds outside the texture manager, by name, so that those still held
 * when a window goes can be listed.
 */
object BitmapManager {
    private val items = LinkedHashMap<String, Bitmap>()

    @Synchronized
    fun add(name: String, bitmap: Bitmap) {
        items[name] = bitmap
    }

    @Synchronized
    fun remove(name: String) {
        items.remove(name)
    }

    /** Whether any bitmap that is not recycled yet is held. */
    @Synchronized
    fun hasItems(): Boolean = items.values.any { !it.isRecycled }

    /** One line per held bitmap: its name and size. */
    @Synchronized
    fun describe(): String = items.entries.filter { !it.value.isRecycled }
        .joinToString("\n") { "${it.key}: ${it.value.width}x${it.value.height}" }
}
