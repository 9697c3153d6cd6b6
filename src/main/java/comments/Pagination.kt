package comments

/** How many comments a page has on the server in all, and whether the reader moderates them. */
class Pagination {
    var total = 0
    var moderator = false

    fun isModerator(): Boolean = moderator
}
