/*
 * Builds a water surface from a solid color sheet, a reflection box above it and up to two
 * optional wave sheets on top. Layout sizes the sheet and reflection to the box and puts the wave
 * sheets at its bottom edge. Content visibility and play changes are forwarded to whichever wave
 * sheets are set.
 */
package yo.lib.gl.effects.water.animated

import rs.lib.mp.gl.display.Box
import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.MutablePoint

class AnimatedWater: Box() {
    val colorSheet = ColorRect()
    val reflection: Box
    var waveSheet: WaveSheet? = null
        set(value) {
            if (field == value) return
            // Replacing the wave sheet disposes the old one, while the moon sheet setter below
            // only detaches its old value.
            field?.let {
                removeChild(it)
                it.dispose()
            }
            field = value
            if (value == null) return
            // A newly set sheet takes on the box's current visibility and play state.
            value.isEnabled = isContentVisible()
            value.play = isContentPlay()
            addChild(value)
            invalidate()
        }
    var moonWaveSheet: WaveSheet? = null
        set(value) {
            if (field == value) return
            field?.let {
                if (it.parent == this) {
                    removeChild(it)
                }
            }
            field = value
            if (value == null) return
            addChild(value)
            value.isEnabled = isContentVisible()
            value.play = isContentPlay()
        }

    init {
        colorSheet.setColor(0x7da8)
        colorSheet.name = "sheet_mc"
        addChild(colorSheet)

        reflection = Box()
        addChild(reflection)
    }

    fun addClipToReflection(dob: DisplayObject) {
        // Maps the clip's origin into this box's coordinates, so it keeps its on-screen position
        // after moving into the reflection.
        val t = globalToLocal(dob.localToGlobal(MutablePoint(0f, 0f)))

        dob.x = t.x
        dob.y = t.y

        reflection.addChild(dob)
    }

    override fun doDispose() {
        waveSheet?.let {
            if (!it.isDisposed) {
                it.dispose()
                waveSheet = null
            }
        }

        moonWaveSheet?.let {
            if (!it.isDisposed) it.dispose()
            moonWaveSheet = null
        }

        super.doDispose()
    }

    override fun doContentVisible(visible: Boolean) {
        waveSheet?.isEnabled = visible
        moonWaveSheet?.isEnabled = visible
    }

    override fun doContentPlay(play: Boolean) {
        waveSheet?.play = play
        moonWaveSheet?.play = play
    }

    override fun doLayout() {
        colorSheet.setSize(width, height)
        reflection.setBounds(0f, 0f, width, height)
        waveSheet?.y = height
        moonWaveSheet?.y = height
    }
}
