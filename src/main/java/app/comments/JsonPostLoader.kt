package app.comments

import app.config.PostTextTask
import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.TaskBase

/**
 * Posts a JSON body to a comments server address and reads the JSON answer; it finishes with the
 * post's error when the post fails.
 */
class JsonPostLoader(url: String, payload: String) : TaskBase() {
    private val post = PostTextTask(url, payload)

    override fun doInit() {
        add(post)
    }

    /** The parsed answer, null when there is none or the post failed. */
    fun readJson(): JsonElement? = if (post.isSuccess) JsonUtils.parse(post.response) else null

    fun getJson(): JsonElement? = readJson()
}
