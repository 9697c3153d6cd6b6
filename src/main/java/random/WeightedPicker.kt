/*
 * Adds up the weights on the first pick and caches the total. Each pick then draws a point in [0,
 * total) and subtracts weights in order until the point is used up.
 */
package random

import core.WeightedValue
import kotlin.random.Random

/**
 * Returns the value of an entry with odds proportional to its weight.
 */
class WeightedPicker(private val a: Array<WeightedValue<*>>) {
    private var sum: Float

    init {
        sum = Float.NaN
    }

    private fun pickIndex(): Int {
        // Because the total is cached, weights changed after the first pick are not reflected in
        // it.
        if (java.lang.Float.isNaN(this.sum)) {
            this.sum = 0.0f
            for (p in this.a) {
                this.sum = (this.sum + p.weight)
            }
        }
        var r: Float = Random.nextFloat() * sum
        val length = this.a.size
        var i = 0
        while (i < length) {
            r -= this.a[i].weight
            // With weights 1 and 3 and r = 2.5: 2.5 - 1 = 1.5, then 1.5 - 3 = -1.5, so index 1 is
            // picked.
            if (r <= 0) {
                return i
            }
            i++
        }
        // If float rounding leaves r above zero, the last entry is picked.
        return this.a.size - 1
    }

    fun next(): Any? {
        return this.a[pickIndex()].value
    }
}
