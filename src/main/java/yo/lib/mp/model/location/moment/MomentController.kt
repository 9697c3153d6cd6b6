package yo.lib.mp.model.location.moment

/**
 * Moves the moment of a moment model: back to live time, or to a chosen local time.
 */
class MomentController(private val model: MomentModel) {
    val isLive: Boolean
        get() = model.moment.isLive()

    fun goLive() {
        val moment = model.moment
        if (moment.isLive()) return
        moment.setLive()
        moment.apply()
    }

    fun setLocalTime(localTime: Long) {
        val moment = model.moment
        moment.setLocalTime(localTime)
        moment.apply()
    }
}
