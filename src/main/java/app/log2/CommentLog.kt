/*
 * Forwards messages to Log2 unless setEnabled turned logging off; logComment prefixes the caller's
 * tag with the fixed Comments tag.
 */
package app.log2

import log.Log2

object CommentLog {
    private const val tag = "Comments"
    private var enabled = true

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    fun logComment(tag: String, message: String) {
        if (!enabled) return
        // Qualified because the parameter tag shadows the constant.
        Log2.logTagged("${CommentLog.tag}::$tag", message)
    }

    fun info(tag: String, message: String) {
        if (!enabled) return
        Log2.log("$tag::$message")
    }
}
