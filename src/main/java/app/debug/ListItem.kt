package app.debug

class ListItem {
    var kind: Int
    var groupId: Int
    var position: Int
    var selected: Boolean = false
    var title: String? = null
    var label: String
    var subtitle: String? = null
    /**
     * Both times start at -1.
     */
    var startMillis: Long = -1L
    var endMillis: Long = -1L
    var enabled: Boolean = false
    var tag: String? = null

    companion object {
        fun createSeparator(): ListItem {
            // A separator uses kind 0 and position 0 but sits in group 1.
            val item = ListItem(0, 0, "separator")
            item.groupId = 1
            return item
        }
    }

    /**
     * The group id defaults to 0.
     */
    constructor(kind: Int, position: Int, label: String) : this(kind, 0, position, label)

    constructor(kind: Int, groupId: Int, position: Int, label: String) {
        this.kind = kind;
        this.groupId = groupId;
        this.position = position;
        this.label = label;
    }

    override fun toString(): String {
        // The text shows only the kind.
        return String.format("item id=" + kind)
    }
}
