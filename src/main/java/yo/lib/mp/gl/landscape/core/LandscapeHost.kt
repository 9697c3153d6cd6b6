/*
 * A display box that holds one Landscape at a time and swaps it. Setting landscape detaches,
 * removes and disposes the old one, except the shared empty placeholder. It then sizes and adds
 * the new one, attaches it once the host is on stage with a width, and dispatches a LandscapeSwap
 * on changeDispatcher. Layout and stage callbacks repeat the sizing and attach steps, so a
 * landscape set before the host is shown is attached later. The placeholder is built from the
 * sky's info and is disposed only with the host.
 */
package yo.lib.mp.gl.landscape.core

import landscape2.LandscapeContext
import app.sky.EmptyLandscape
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.display.Box
import rs.lib.mp.pixi.Rect2
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeTransform

class LandscapeHost(val context: LandscapeContext) : Box() {
    lateinit var touchController: TouchController
        private set
    @JvmField
    val changeDispatcher = Signal()
    /**
     * Created on first access, which the initial value of landscape already triggers.
     */
    private val emptyLandscapeLazy = lazy { EmptyLandscape().also { it.attach(context, createEmptyInfo()) } }
    val emptyLandscape: EmptyLandscape by emptyLandscapeLazy
    var landscape: Landscape = emptyLandscape
        set(value) {
            // Setting the current instance again is ignored, so it is neither disposed nor
            // reopened.
            if (value == field) return

            val oldLandscape = field
            if (oldLandscape.isAttached()) {
                oldLandscape.detach()
            }
            if (oldLandscape.parent === this) {
                removeChild(oldLandscape)
            }

            // The placeholder is reused by resetLandscape, so it is never disposed here.
            if (oldLandscape != emptyLandscape) {
                oldLandscape.dispose()
            }

            // A NaN width or height means the host is not laid out yet; doLayout sizes the
            // landscape later.
            if (!width.isNaN() && !height.isNaN()) {
                value.setViewSize(width.toInt(), height.toInt())
            }

            val e = LandscapeSwap()
            e.oldLandscape = oldLandscape
            e.newLandscape = value
            field = value
            addChild(value)
            if (stage != null && !width.isNaN()) {
                value.attachLandscape(value.getLandscapeInfo())
            }
            value.setPlay(isContentPlay())

            if (isContentVisible()) {
                invalidate()
                apply()
            }

            val view = value.requiredView
            if (!context.platform.isSimple && (view.isPanEnabled) && (view.defaultTransform != null)) {
                // Start slightly zoomed in and animate back to the active transform
                val transform = checkNotNull(view.activeTransform)
                val targetTransform = LandscapeTransform(transform)
                val zoomedTransform = LandscapeTransform(targetTransform)
                // For example, a scale of 2.0 opens at 2.1 and animates back to 2.0.
                zoomedTransform.scale *= 1.05f
                view.applyTransform(zoomedTransform)
                view.startAnimation(targetTransform, 1f/1600f)
            }
            value.onOpened()

            // Dispatched last, so listeners such as LandscapeController read the new landscape
            // from host.landscape.
            changeDispatcher.dispatch(e)
        }


    override fun doBeforeChildrenDispose() {
        // Sound is turned off before the landscape is detached and children are disposed.
        context.platform.sound.isEnabled = false
        if (landscape.isAttached()) {
            landscape.detach()
        }
        super.doBeforeChildrenDispose()
    }

    override fun doContentPlay(value: Boolean) {
        context.setPlay(value)
        landscape.setPlay(value)
    }

    override fun doContentVisible(value: Boolean) {
        if (value) {
            invalidate()
        }
    }

    override fun doDispose() {
        context.dispose()
        emptyLandscape.dispose()
        super.doDispose()
    }

    override fun doLayout() {
        if (!isContentVisible()) return
        if (!width.isNaN() && !height.isNaN()) {
            landscape.setViewSize(width.toInt(), height.toInt())
        }
        if (!landscape.isAttached() && !width.isNaN()) {
            landscape.attachLandscape(landscape.getLandscapeInfo())
        }
        // Children are clipped to the host's bounds.
        clipRect = Rect2(0f, 0f, width, height)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        addChild(landscape)
        if (!landscape.isAttached() && !width.isNaN()) {
            landscape.attachLandscape(landscape.getLandscapeInfo())
        }
        // A new touch controller is made each time the host joins the stage, and stopped when it
        // leaves.
        touchController = TouchController(this)
        touchController.start()
    }

    override fun doStageRemoved() {
        touchController.stop()
        if (landscape.isAttached()) {
            landscape.detach()
            removeChild(landscape)
        }
    }

    fun resetLandscape() {
        // Goes through the setter, so the current landscape is disposed and the placeholder takes
        // its place.
        landscape = emptyLandscape
    }

    /**
     * Info of the placeholder: a copy of the sky's catalogue entry, or the sky with an empty
     * manifest when the catalogue lacks it.
     */
    private fun createEmptyInfo(): LandscapeInfo {
        return LandscapeInfoCollection.get(SKY_ID)?.takeIf { it.hasManifest }?.copy()
            ?: LandscapeInfo(SKY_ID).also { it.manifest = LandscapeManifest() }
    }

    companion object {
        const val SKY_ID = "com.yowindow.sky"
    }
}
