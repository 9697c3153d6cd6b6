/*
 * Models one list row: its kind, group, position and label, plus display extras such as title,
 * subtitle, emoji, times and selection. The fields are public to Java through @JvmField. The
 * three-argument constructor places a row in group 0. createSeparator makes a kind 0 row labelled
 * "separator" and then moves it to group 1.
 */
package app.debug

import model.ItemType

open class ListItem {
    @JvmField var kind: Int
    @JvmField var groupId: Int
    @JvmField var position: Int
    @JvmField var selected: Boolean = false
    @JvmField var title: String? = null
    @JvmField var label: String
    @JvmField var subtitle: String? = null
    var startMillis: Long = -1L
    var endMillis: Long = -1L
    @JvmField var enabled: Boolean = false
    var tag: String? = null

    /** An emoji shown before the label. */
    var emoji: String? = null

    /** The row kind in a weather station list; a plain item is its loading row. */
    var type: ItemType = ItemType.TYPE_LOADING

    /**
     * Reads and writes the same selected field, so both names always agree.
     */
    var isSelected: Boolean
        get() = selected
        set(value) {
            selected = value
        }

    companion object {
        fun createSeparator(): ListItem {
            val item = ListItem(0, 0, "separator")
            item.groupId = 1
            return item
        }
    }

    constructor(kind: Int, position: Int, label: String) : this(kind, 0, position, label)

    constructor(kind: Int, groupId: Int, position: Int, label: String) {
        this.kind = kind;
        this.groupId = groupId;
        this.position = position;
        this.label = label;
    }

    override fun toString(): String {
        // Only kind appears in the text; for example, kind 3 gives "item id=3".
        return String.format("item id=" + kind)
    }
}
