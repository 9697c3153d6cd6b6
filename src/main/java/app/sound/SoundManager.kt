package app.sound

import rs.lib.mp.event.Signal

/**
 * Global sound manager
 * @param assetsPath - application sounds dir inside the assets
 */
abstract class SoundManager(val assetsPath: String) {
    @JvmField
    var events: Signal<Any?> = Signal<Any?>(true)
    /**
     * Holds the value as given; no clamping happens here.
     */
    private var volume = 1f

    fun reset() {

    }


    /**
     * Global volume control
     */
    fun getVolume(): Float {
        return volume
    }

    /**
     * Global volume control
     */
    fun setVolume(volume: Float) {
        // Listeners are notified only when the volume really changes, with a null payload.
        if (this.volume == volume) return
        this.volume = volume
        events.dispatch(null)
    }

    companion object {

    }
}
