/*
 * Tooltip row that lays out an optional icon and a text field with a horizontal layout; a text
 * update invalidates only when the text actually changes.
 */
package tooltip

import app.layout.HorizontalLayout
import app.menu.TextField
import rs.lib.mp.pixi.TextureBitmap

class TooltipLayout : ChildLayoutContainer {
	val text: TextField

	constructor(txt: TextField) : this(null, txt)
	constructor(icon: TextureBitmap?, txt: TextField) : super(HorizontalLayout()) {
		(getLayout() as HorizontalLayout).setAlign(2)
		if (icon != null) {
			addChild(icon)
		}
		addChild(txt)
		text = txt
	}

	fun setSpacing(value: Float) {
		(getLayout() as HorizontalLayout).setGap(value)
	}

	fun setText(value: String?) {
		if (text.getText() == value) return
		// A null value clears the text field to an empty string.
		text.setText(value ?: "")
		invalidate()
	}
}
