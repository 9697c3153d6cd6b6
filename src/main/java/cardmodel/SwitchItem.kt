package cardmodel

/** A switchable landscape property on the card: its label and whether it is on. */
class SwitchItem(val text: CharSequence, private val checked: Boolean) {
    fun isChecked(): Boolean = checked
}
