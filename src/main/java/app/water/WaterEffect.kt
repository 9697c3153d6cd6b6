package app.water

/**
 * Something that goes with a water layer (a sound, say) and runs while the water moves.
 */
interface WaterEffect {
    fun setPlaying(value: Boolean)

    fun dispose()
}
