package commentersui

import blocklist.Commenter

/**
 * One row of the commenters list that changed in place (changed) or left the list (removed).
 */
class CommenterStateChange private constructor(
    val position: Int,
    val commenter: Commenter,
    val changed: Boolean,
    val removed: Boolean,
) {
    companion object {
        fun updated(position: Int, commenter: Commenter) = CommenterStateChange(position, commenter, changed = true, removed = false)

        fun removed(position: Int, commenter: Commenter) = CommenterStateChange(position, commenter, changed = false, removed = true)
    }
}
