package carddata

/**
 * The "Where to show the landscape?" row of the card: whether it shows, and its summary (where the
 * landscape is shown now).
 */
class BindingState(val isVisible: Boolean, val summary: String? = null)

/**
 * The "Where to show the landscape?" dialog: open or closed, its rows, the row of the place where
 * the landscape shows now ([defaultIndex]) and the row the user has selected.
 */
class BindingDialogState(
    val isOpen: Boolean,
    val items: List<BindingDialogItem>? = null,
    val defaultIndex: Int = -1,
    val selectedIndex: Int = -1,
)

class BindingDialogItem(val label: String)
