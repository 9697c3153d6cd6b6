package blocklist

import app.json.JsonUtil
import kotlinx.serialization.json.JsonElement

/**
 * selected is set only while an unblock request for this row is running.
 */
class Commenter {
	var userId = ""
	var name = ""
	var selected = false

	companion object {
		/** A commenter as the comments server gives it: "commenterHex" and "name". */
		fun fromJson(json: JsonElement): Commenter {
			val commenter = Commenter()
			commenter.userId = JsonUtil.getString(json, "commenterHex", "")
			commenter.name = JsonUtil.getString(json, "name", "")
			return commenter
		}
	}
}
