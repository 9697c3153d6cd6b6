/*
 * Reads a whole stream as text in 8096-char chunks with the platform default charset and parses
 * it. An empty stream returns null, and the stream is left open.
 */
package rs.lib.mp.json

import kotlinx.serialization.json.JsonElement
import java.io.InputStream
import java.io.InputStreamReader
import java.io.Reader

object JsonLoader {
    fun parse(stream: InputStream): JsonElement? {
        val reader: Reader = InputStreamReader(stream)
        val text = StringBuilder()
        var len: Int
        val buffer = CharArray(8096)
        while (true) {
            len = reader.read(buffer)
            if (len == -1) break
            text.appendRange(buffer, 0, len)
        }

        val t = text.toString()
        return if ("" == t) null else JsonUtils.parse(text.toString())
    }
}
