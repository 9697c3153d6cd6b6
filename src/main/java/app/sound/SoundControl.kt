/*
 * Keeps muted and active flags and calls the subclass hooks only when a flag actually changes;
 * refresh always calls onRefresh.
 */
package app.sound

abstract class SoundControl(private val manager: SoundManager) {
    /**
     * Starts muted, so an early setMuted(true) does not reach onMutedChanged, while
     * setMuted(false) does.
     */
    private var isMute = true
    private var isActive = false

    fun refresh() {
        onRefresh()
    }

    fun setMuted(value: Boolean) {
        if (isMute == value) return
        isMute = value
        onMutedChanged(value)
    }

    fun setActive(value: Boolean) {
        if (isActive == value) return
        isActive = value

        onActiveChanged(value)
    }

    abstract fun onRefresh()

    abstract fun onMutedChanged(value: Boolean)

    abstract fun onActiveChanged(value: Boolean)

    fun isMuted(): Boolean {
        return isMute
    }

    fun isActive(): Boolean {
        return isActive
    }
}
