package comments

import items.LandscapeItem
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

/**
 * What a reply to a landscape comment needs: the comment replied to (null replies to the landscape
 * itself) and the landscape. Travels between screens as the text of [serialize], read back by
 * [parse].
 */
class ReplyParams(@JvmField val commentId: String?, @JvmField val landscapeItem: LandscapeItem) {
    fun serialize(): String {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtils.put(map, "commentId", commentId)
        JsonUtils.putElement(map, "landscapeItem", landscapeItem.toJson())
        return JsonUtils.stringify(JsonObject(map))
    }

    companion object {
        /** Throws when the text holds no landscape item. */
        @JvmStatic
        fun parse(text: String): ReplyParams {
            val json = JsonUtils.parse(text)
            val item = LandscapeItem.fromJson(checkNotNull(JsonUtils.findJsonObject(json, "landscapeItem")) { "landscapeItem missing" })
            return ReplyParams(JsonUtils.getString(json, "commentId"), item)
        }
    }
}
