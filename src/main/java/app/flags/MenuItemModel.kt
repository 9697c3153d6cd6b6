/*
 * A menu entry's id, matched against MenuEntry.itemId, and its displayed name.
 */
package app.flags

class MenuItemModel(
    val id: Int,
    val name: String,
)
