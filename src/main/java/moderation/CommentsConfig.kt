package moderation

/** What the comments' moderation shows: the shadow-banned accounts list is for moderators only. */
object CommentsConfig {
    @JvmField
    var bannedAccountsVisible = false
}
