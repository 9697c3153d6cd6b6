package rs.lib.mp

/**
 * An error with an id that code can test (e.g. "noConnection", "loadError") and a message that
 * can be shown to the user; thrown by loaders and carried by failed tasks.
 */
open class RsError @JvmOverloads constructor(
    val id: String,
    val userMessage: String?,
    val technicalMessage: String? = null,
    cause: Throwable? = null
) : Exception(userMessage, cause) {
    var details: String? = null

    constructor(cause: Throwable, technicalMessage: String?) : this("error", null, technicalMessage, cause)

    constructor(id: String) : this(id, null)

    override fun toString(): String {
        return "RsError(id=$id, userMessage=$userMessage, technicalMessage=$technicalMessage, details=$details)"
    }
}
