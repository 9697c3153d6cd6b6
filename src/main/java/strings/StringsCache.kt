package strings

import i18n.Strings
import java.util.concurrent.ConcurrentHashMap

/**
 * Translated texts kept once looked up; the cache is cleared when the language changes, so no
 * text of the previous language stays.
 */
object StringsCache {
    private val cache = ConcurrentHashMap<String, String>()

    @JvmStatic
    fun get(key: String): String = cache.getOrPut(key) { Strings.get(key) }

    @JvmStatic
    fun invalidate() {
        cache.clear()
    }
}
