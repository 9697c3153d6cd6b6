package landscape2

/**
 * Lightning flashes over the landscape. A flash lights the scene only outdoors and only while a
 * thunderstorm goes on; its intensity (0..1) fades with each update.
 */
class LightningState(private val context: LandscapeContext) {
    private var outdoor = false
    private var flashIntensity = 0f

    fun isFlashing(): Boolean = outdoor && flashIntensity > 0f

    fun getFlashIntensity(): Float = if (outdoor) flashIntensity else 0f

    /**
     * Follows the weather: without a thunderstorm no flash goes on.
     */
    fun update(value: Any?) {
        if (!context.getWeather().sky.thunderstorm.have()) {
            flashIntensity = 0f
        }
    }

    fun setOutdoor(value: Boolean) {
        outdoor = value
    }

    fun dispose() {
        flashIntensity = 0f
    }
}
