package rs.lib.mp.event

/**
 * Base event; myIsDispatched becomes true only through dispatchComplete, which then runs the
 * subclass hook.
 */
open class Event {
    @JvmField
    var consumed = false

    /**
     * If dispatching is finished. Set to true within dispatchComplete method.
     */
    protected var myIsDispatched = false

    /**
     * Event target.
     */
    open var target: Any? = null
    var type: String? = null
        protected set

    protected open fun doDispatchComplete() {}

    constructor(type: String? = null) {
        this.type = type
    }

    /**
     * The flag is set before the hook runs, so doDispatchComplete already sees the event as
     * dispatched.
     */
    fun dispatchComplete() {
        myIsDispatched = true
        doDispatchComplete()
    }

    companion object {
        private val ADDED = "added"
        const val CHANGE = "change"

        fun getChange(): String {
            return CHANGE
        }

        /** The type of an event made without one. */
        fun getDefaultType(): String? = null

        private val RENDER = "render"
        private val RESIZE = "resize"
    }
}
