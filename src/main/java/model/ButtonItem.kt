package model

import app.debug.ListItem

/**
 * An error row of a station list: the error text ([title]) and the label of its retry button.
 */
class ButtonItem(title: String, @JvmField val buttonText: String) : ListItem(0, 0, title) {
    init {
        this.title = title
        type = ItemType.TYPE_ERROR
    }
}
