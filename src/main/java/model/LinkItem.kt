package model

import app.debug.ListItem

/**
 * A header row of a station list: its title and, when [hasLink], an underlined link text.
 */
class LinkItem(title: String, @JvmField val linkText: String?) : ListItem(0, 0, title) {
    val hasLink: Boolean
        get() = !linkText.isNullOrEmpty()

    init {
        this.title = title
        type = ItemType.TYPE_HEADER
    }
}
