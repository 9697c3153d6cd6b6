package weathersettings

/**
 * The state of one row of a settings screen: its [id] (which view shows it), [title], [summary],
 * whether it is shown, and a [value] the row stands for (a station id, a provider id).
 */
class PropertyEvent @JvmOverloads constructor(
    @JvmField val id: Int,
    @JvmField val title: String?,
    @JvmField val summary: CharSequence? = null,
    @JvmField val isVisible: Boolean = true,
    @JvmField val value: Any? = null,
)
