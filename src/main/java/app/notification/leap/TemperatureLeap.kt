package app.notification.leap

/**
 * What a temperature leap notification shows: the title and text lines, the icons and the local
 * time of the leap ("" for current weather), made by [TemperatureLeapBuilder].
 */
class TemperatureLeap(
    private val title: String,
    private val text: String,
    private val time: String,
    private val iconResource: Int,
    private val iconTint: Int,
    val isWarming: Boolean
) {
    fun title(): String = title

    fun text(): String = text

    fun time(): String = time

    fun smallIcon(): Int = iconResource

    fun iconResource(): Int = iconResource

    fun iconTint(): Int = iconTint

    override fun toString(): String = "TemperatureLeap(title=$title, text=$text, time=$time)"
}
