package textutil

/**
 * Turns a zero-based index into the number that atlas region names carry, counting from 1
 * ("cloud" + format(0) is "cloud1").
 */
object IndexFormat {
    fun format(index: Int): String = (index + 1).toString()
}
