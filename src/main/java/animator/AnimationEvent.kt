package animator

/**
 * Base of the animations: keeps the listeners that subclasses notify of start, repeat, cancel and
 * end.
 */
open class AnimationEvent {
    var listeners: ArrayList<AnimationListener>? = null
        private set

    /**
     * Whether the last run was cancelled rather than played to its end (end listeners read it).
     */
    var canceled = false
        protected set

    open fun start() {}

    open fun cancel() {}

    fun addListener(listener: AnimationListener) {
        val list = listeners ?: ArrayList<AnimationListener>().also { listeners = it }
        list.add(listener)
    }

    fun removeAllListeners() {
        listeners = null
    }
}
