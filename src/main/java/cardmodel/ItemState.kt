package cardmodel

/** A button of the landscape card: whether it shows, and its label. */
class ItemState(val isVisible: Boolean, val text: CharSequence? = null)
