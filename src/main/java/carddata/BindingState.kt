package carddata

/**
 * The "Where to show the landscape?" row of the card: whether it shows, and its summary (where the
 * landscape is shown now).
 */
class BindingState(val isVisible: Boolean, val summary: String? = null)
