package app.flags

/**
 * Display and selection state of one menu entry.
 */
class MenuState(
    val label: String? = null,
    val showTitle: Boolean = false,
    val showIcon: Boolean = false,
    var selected: Boolean = false,
)
{
    /** A card menu entry: the action [id] (a flag), its label, and whether it can be chosen. */
    class Item(val id: Int, val label: String, val enabled: Boolean)

    private val flags = LinkedHashMap<Int, Boolean>()

    /** The card's menu: the action flags set or reset on it, in the order they were first named. */
    constructor(enabled: Boolean) : this(null, enabled, enabled, false)

    fun setFlag(id: Int, value: Boolean) {
        flags[id] = value
    }

    fun resetFlag(id: Int) {
        flags[id] = false
    }

    val items: List<Item>
        get() = flags.map { (id, on) -> Item(id, actionTitle(id), on) }

    companion object {
        /** The label of a card action flag. */
        fun actionTitle(id: Int): String = i18n.Strings.get(
            when (id) {
                1 -> "Open"
                2 -> "Surprise"
                16, 65536 -> "Share"
                4096 -> "Delete"
                1048576 -> "Sky eraser"
                16777216 -> "Remove the sky automatically"
                268435456 -> "Edit the sky"
                else -> "Action"
            }
        )
    }
}
