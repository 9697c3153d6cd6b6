package rs.lib.mp.file

/**
 * Path name helpers.
 */
object PathUtil {
    /**
     * The text after the last dot of the last path segment; null when it has none.
     */
    @JvmStatic
    fun getExtension(path: String): String? {
        val name = path.substringAfterLast('/')
        val dot = name.lastIndexOf('.')
        return if (dot <= 0 || dot == name.length - 1) null else name.substring(dot + 1)
    }
}
