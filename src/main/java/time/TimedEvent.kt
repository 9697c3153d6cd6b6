package time

/**
 * An action that a ticker's event queue runs once [delay] ms of ticks have passed, or at once
 * with isCancelled set when it is removed before that.
 */
abstract class TimedEvent(val delay: Long) {
    /**
     * Ticked time still to wait.
     */
    var remaining: Long = delay

    abstract fun run(isCancelled: Boolean)
}
