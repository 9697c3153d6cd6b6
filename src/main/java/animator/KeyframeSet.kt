package animator

/**
 * Keyframes spread evenly over the animation. A single value makes the end keyframe, and the start
 * one is left without a value.
 */
open class KeyframeSet(val keyframes: MutableList<Keyframe>) {
    var evaluator: TypeEvaluator<Any?>? = null

    /**
     * Fractions outside 0..1 extrapolate from the first or last pair of keyframes.
     */
    fun getValue(fraction: Float): Any? {
        var i = 1
        while (i < keyframes.size - 1 && fraction > keyframes[i].fraction) i++
        val prev = keyframes[i - 1]
        val next = keyframes[i]
        val f = (fraction - prev.fraction) / (next.fraction - prev.fraction)
        return requireNotNull(evaluator).evaluate(f, prev.value, next.value)
    }

    override fun toString(): String = keyframes.joinToString(" ")

    companion object FACTORY {
        private fun fractions(count: Int): List<Float> {
            if (count == 1) return listOf(0f, 1f)
            return List(count) { it.toFloat() / (count - 1) }
        }

        private fun frames(values: List<Any>): MutableList<Keyframe> {
            val f = fractions(values.size)
            if (values.size == 1) return mutableListOf(Keyframe(f[0]), Keyframe(f[1], values[0]))
            return values.mapIndexedTo(ArrayList()) { i, v -> Keyframe(f[i], v) }
        }

        fun ofFloat(vararg values: Float): KeyframeSet = FloatKeyframeSet(frames(values.toList()))

        fun ofLong(vararg values: Long): KeyframeSet = KeyframeSet(frames(values.toList()))
    }
}

class FloatKeyframeSet(keyframes: MutableList<Keyframe>) : KeyframeSet(keyframes) {
    fun evaluate(fraction: Float): Float = (getValue(fraction) as Number).toFloat()
}
