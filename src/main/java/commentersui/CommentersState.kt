package commentersui

import blocklist.Commenter

/**
 * The loading state of a list screen (blocked commenters, comments): loading, failed with a
 * message, or loaded with its rows.
 */
class CommentersState private constructor(
    private val status: Int,
    val errorMessage: String?,
    /** The loaded rows; the list handed to loaded/success itself, not a copy. */
    val data: List<Any?>?,
) {
    val isLoading: Boolean
        get() = status == LOADING

    val isError: Boolean
        get() = status == ERROR

    val isLoaded: Boolean
        get() = status == LOADED

    /** The rows of a blocked-commenters list. */
    @Suppress("UNCHECKED_CAST")
    val commenters: List<Commenter>?
        get() = data as List<Commenter>?

    companion object {
        private const val INITIAL = 0
        private const val LOADING = 1
        private const val ERROR = 2
        private const val LOADED = 3

        /** Nothing asked yet: neither loading, failed nor loaded. */
        fun initial() = CommentersState(INITIAL, null, null)

        fun loading() = CommentersState(LOADING, null, null)

        fun error(message: String?) = CommentersState(ERROR, message, null)

        fun loaded(commenters: List<Commenter>) = CommentersState(LOADED, null, commenters)

        fun success(items: List<Any?>) = CommentersState(LOADED, null, items)
    }
}
