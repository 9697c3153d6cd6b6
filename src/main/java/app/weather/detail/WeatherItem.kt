package app.weather.detail

import app.bridge.ErrorReporter
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import app.weather.inspector.ColorFrameControl

/**
 * One item of the weather detail view.
 *
 * Each subclass owns a display object and refreshes it from the current
 * moment model of the [ColorFrameControl] it is attached to.
 */
abstract class WeatherItem {
    abstract val view: DisplayObject

    private var attached: Boolean = false
    val isAttached: Boolean get() = attached

    protected lateinit var inspector: ColorFrameControl

    /**
     * The inspector is set before onAttach and update because subclasses build their lazy views
     * from it on first access.
     */
    fun attach(inspector: ColorFrameControl, parent: DisplayObjectContainer) {
        attached = true
        this.inspector = inspector
        onAttach()
        update()
        // The view joins the parent only after update has filled it.
        parent.addChild(view)
    }

    fun detach() {
        // onDetach runs before the attached check, so it is also called for an item that was never
        // attached.
        onDetach()
        if (!attached) return
        attached = false
        val pv = view.parent
        if (pv != null) {
            pv.removeChild(view)
        } else {
            ErrorReporter.Debug.setParam("this", "" + this)
            ErrorReporter.Debug.report(NullPointerException("parent is null"))
        }
    }

    abstract fun onAttach()
    abstract fun onDetach()

    /** Re-read colors / text from the current model. */
    abstract fun update()

    /** Re-apply color/alpha from the inspector. */
    open fun refresh() {}
}
