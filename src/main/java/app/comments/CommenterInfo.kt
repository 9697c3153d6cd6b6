/*
 * Holds a commenter token and a name, and writes both as string primitives in a JSON object keyed
 * commenterToken and name.
 */
package app.comments

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class CommenterInfo {
    var commenterToken: String = ""
    var name: String = ""

    fun toJsonObject(): JsonObject {
        val map = mapOf(
            "commenterToken" to JsonPrimitive(commenterToken),
            "name" to JsonPrimitive(name)
        )
        return JsonObject(map)
    }
}
