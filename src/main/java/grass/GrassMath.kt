package grass

/**
 * Small number helpers for the grass parts.
 */
object GrassMath {

    /**
     * [v] held within [-limit, limit]; the sign (the wind's direction) is kept.
     */
    @JvmStatic
    fun clampValue(v: Float, limit: Float): Float {
        return v.coerceIn(-limit, limit)
    }
}
