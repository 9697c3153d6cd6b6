package comments

/** An item of a comment's action menu: the action [id] handed back on a click, and its label. */
class MenuItem(val id: Int, val label: String)
