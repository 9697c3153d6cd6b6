package app.layout2

/**
 * A skin that shows whether its control is pressed.
 */
interface Pressable {
    fun setPressed(value: Boolean)
}
