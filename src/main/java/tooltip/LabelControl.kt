/*
 * Control that shows one optional content control, offset by horizontal padding, over a background
 * skin chosen from default, pressed and selected variants. Skin and pressed-state changes only set
 * a dirty flag. The active skin is swapped in at index 0 lazily, in doLayout or getActiveSkin.
 * Size comes from the content plus padding, and content size changes invalidate the label except
 * while it is laying out. An optional SelectionState is watched so that a default ControlSkin with
 * nonzero normal alpha turns dense past the model's Y limit.
 */
package tooltip

import app.layout2.ControlSkin as AlphaSkin
import app.layout2.Control
import app.layout2.IPressable
import app.layout2.SelectionState
import i18n.Strings
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.Box
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil

open class LabelControl : Control {
	var paddingLeft = 0f
	var paddingRight = 0f

	private var content: Control? = null
	private var pressedSkin: DisplayObject? = null
	private var defaultSkin: DisplayObject? = null
	private var selectedSkin: DisplayObject? = null
	private var activeSkin: DisplayObject? = null
	private var pressed = false
	private var dirty = false
	private var laying = false
	private var stateModel: SelectionState? = null

	private val contentListener: EventListener<Event> = object : EventListener<Event> {
		override fun onEvent(value: Event) {
			if (laying) return
			invalidate()
		}
	}

	private val stateListener: EventListener<Any?> = object : EventListener<Any?> {
		override fun onEvent(value: Any?) {
			updateSkinAlpha()
		}
	}

	constructor(content: Control?) {
		setContent(content)
	}

	constructor() : this(null)

	protected open fun clearLayout() {
		// override
	}

	private fun updateSkinAlpha() {
		val stateModel = this.stateModel ?: return
		val skin = defaultSkin
		if (skin !is AlphaSkin) return
		if (skin.normalAlpha == 0f) return
		// World transform element 5 plus height is compared with the model's limit; a limit of -1
		// means never dense.
		skin.setDense(stateModel.getLimitY() != -1 && _worldTransform[5] + getHeight() > stateModel.getLimitY())
	}

	/**
	 * Key listening outranks pressed, which outranks default; a missing variant falls back to the
	 * earlier choice.
	 */
	protected open fun selectSkin(): DisplayObject? {
		var result = defaultSkin
		if (pressed) {
			result = pressedSkin ?: result
		}
		if (this.isKeyListening) {
			result = selectedSkin ?: result
		}
		return result
	}

	fun getContent(): Control? {
		return content
	}

	fun getDefaultSkin(): DisplayObject? {
		return defaultSkin
	}

	fun getSelectedSkin(): DisplayObject? {
		return selectedSkin
	}

	fun getActiveSkin(): DisplayObject? {
		if (dirty) updateActiveSkin()
		return activeSkin
	}

	fun markDirty() {
		dirty = true
		invalidate()
	}

	val isDirty: Boolean
		get() = dirty

	fun setContent(value: Control?) {
		val prev: Control? = content
		if (prev == value) return
		if (prev != null) {
			prev.sizeChanged.remove2(contentListener)
			removeChild(prev)
		}
		this.content = value
		if (value != null) {
			addChild(value)
			value.sizeChanged.add2(contentListener)
		}
		invalidate()
	}

	fun setDefaultSkin(value: DisplayObject?) {
		if (defaultSkin == value) return
		defaultSkin = value
		dirty = true
		invalidate()
	}

	fun setSelectedSkin(value: DisplayObject?) {
		selectedSkin = value
		dirty = true
		invalidate()
	}

	fun setStateModel(value: SelectionState?) {
		val prevModel = stateModel
		if (prevModel == value) return
		if (prevModel != null) {
			prevModel.onChange?.remove2(stateListener)
		}
		this.stateModel = value
		if (value == null) return
		value.onChange.add2(stateListener)
		updateSkinAlpha()
	}

	/**
	 * Invalidating also invalidates the content so it re-measures on the next layout.
	 */
	override fun invalidate() {
		super.invalidate()
		content?.invalidate()
	}

	override fun invalidateAll() {
		super.invalidateAll()
		markDirty()
	}

	protected fun updateActiveSkin() {
		dirty = false
		val newSkin: DisplayObject? = selectSkin()
		if (activeSkin == newSkin) return
		// The old skin is removed before the new one is inserted at index 0, keeping the skin
		// behind the content.
		if (activeSkin != null) {
			removeChild(activeSkin as DisplayObject)
		}
		activeSkin = newSkin
		if (newSkin is IPressable) {
			newSkin.setPressed(pressed)
		}
		if (newSkin != null) {
			addChildAt(newSkin, 0)
		}
	}

	override fun doLayout() {
		var w = Float.NaN
		laying = true
		if (!explicitWidth.isNaN()) {
			w = explicitWidth
		}

		var h = Float.NaN
		if (!explicitHeight.isNaN()) {
			h = explicitHeight
		}
		val c = content
		if (c != null) {
			// Only explicit dimensions are pushed to the content; otherwise the content keeps its
			// own size. Label height follows content height, without padding.
			if (!w.isNaN()) c.setWidth(w)
			if (!h.isNaN()) c.setHeight(h)
			c.validate()
			val rw: Float = c.getWidth()
			val rh: Float = c.getHeight()
			c.x = paddingLeft
			w = paddingLeft + rw + paddingRight
			h = rh
			updateSize(w, h, false)
		} else {
			clearLayout()
		}

		if (dirty) updateActiveSkin()


		val skin = activeSkin
		val flip = this.tappable && Strings.isRtl
		if (skin != null) {
			// When the label is tappable in a right-to-left language, the skin is shifted left by
			// the label width.
			skin.setX(if (flip) (-w) else 0f)
			DisplayUtil.setSizeOf(skin, width, height)
			if (skin is Box) {
				skin.apply()
			}
		}
		laying = false
	}

	open fun isPressed(): Boolean {
		return pressed
	}

	open fun setPressed(value: Boolean) {
		if (pressed == value) return
		pressed = value
		if (activeSkin is IPressable) {
			(activeSkin as IPressable).setPressed(value)
		}
		// Marking dirty makes the next layout pick the pressed skin if one is set.
		markDirty()
	}

	override fun updateWorldTransform() {
		super.updateWorldTransform()
		updateSkinAlpha()
	}
}
