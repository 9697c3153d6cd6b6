package deskclock

/**
 * The alarm clock's content provider; the host app sets the authority it is registered under.
 */
object ClockProvider {
    @JvmStatic
    var authority: String? = null
}
