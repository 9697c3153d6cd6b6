package viewmodel

import screen.ScreenArgs

/** A button of a view model's dialog: the action [id] that a click hands back, and its [label]. */
class DialogButton(@JvmField val id: Int, @JvmField val label: String)

/**
 * How a screen ends: its result [code], the [args] handed back to the caller and, where the screen
 * ends on a landscape, that landscape's id.
 */
class FinishResult(@JvmField val code: Int, @JvmField val args: ScreenArgs, @JvmField val landscapeId: String? = null)

/** A toast to show: its [text], shown long when [isLong]. */
class ToastEvent(@JvmField val text: String, @JvmField val isLong: Boolean)

/** One switchable landscape property of a card: its position among the properties, state and label. */
class PropertyItem {
    @JvmField
    var index = 0

    @JvmField
    var checked = false

    @JvmField
    var label = ""
}
