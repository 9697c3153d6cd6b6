/*
 * Linear interpolation of numeric animation values: each evaluator returns start + fraction * (end
 * - start), in its own number type.
 */
package animator

/**
 * Computes the value at a fraction between a start and an end value.
 */
fun interface TypeEvaluator<T> {
    fun evaluate(fraction: Float, startValue: T, endValue: T): T
}

class IntEvaluator : TypeEvaluator<Number> {
    override fun evaluate(fraction: Float, startValue: Number, endValue: Number): Number {
        // Both ends are cut to Int first and the result is truncated: start 0, end 10 and fraction
        // 0.25 give 2.
        val start = startValue.toInt()
        return (start + fraction * (endValue.toInt() - start)).toInt()
    }
}

class LongEvaluator : TypeEvaluator<Number> {
    override fun evaluate(fraction: Float, startValue: Number, endValue: Number): Number {
        val start = startValue.toLong()
        return (start + fraction * (endValue.toLong() - start)).toLong()
    }
}

class FloatEvaluator : TypeEvaluator<Number> {
    override fun evaluate(fraction: Float, startValue: Number, endValue: Number): Number {
        val start = startValue.toFloat()
        return start + fraction * (endValue.toFloat() - start)
    }
}
