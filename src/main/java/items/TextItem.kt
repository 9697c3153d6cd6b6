package items

import app.debug.ListItem
import model.ItemType

/**
 * A row with a title and a subtitle, such as a weather provider to choose: its [icon] shows a
 * sample weather icon with a description, and the row is checked while it is the selected one.
 */
open class TextItem(title: String?, subtitle: String? = null) : ListItem(0, 0, title ?: "") {
    /** A sample of a provider's weather: its text and the icon's offset in the weather icon set. */
    class Icon(@JvmField val text: String?, @JvmField val iconRes: Int)

    @JvmField
    var icon: Icon? = null

    val isChecked: Boolean
        get() = isSelected

    init {
        this.title = title
        this.subtitle = subtitle
        type = ItemType.TYPE_PROVIDER
    }
}
