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
